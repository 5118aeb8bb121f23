/*
 * Keeps a server contact's text fields in one map keyed by their API field names, with birthday
 * and categories held in fields of their own. Every text getter reads the map, and every text
 * setter goes through set, so a null value removes the key rather than storing null. The
 * constructor hands the surname to the superclass as the artifact name and also stores it under
 * "surname"; after that the two are separate, so setSurname does not change getName. getFields
 * returns the map itself, so whatever is put into it is seen by the getters.
 */
package de.velledor.client.objects;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A contact of a contact list on the groupware server. The text fields are kept under the names
 * they have in the server API (see HighLevelAPI); an unset field has no entry.
 */
public class BSCWContact extends BSCWArtifact {

	/**
	 * Created once and final, so every caller of getFields works on this same map for the
	 * contact's whole life.
	 */
	private final Map<String, String> fields = new HashMap<String, String>();
	private Date birthday;
	private String[] categories;

	public BSCWContact(String surname, String id) {
		super(surname, id);
		// Without this call a new contact would have no "surname" entry and getSurname would
		// return null; a null surname leaves the map empty.
		setSurname(surname);
	}

	/** @return the text fields by their API names; HighLevelAPI reads and fills it */
	public Map<String, String> getFields() {
		return fields;
	}

	/**
	 * Keeps the rule that the map holds no null values: set("phone", null) after set("phone",
	 * "123") leaves no "phone" key at all, while an empty string is kept as an entry.
	 */
	private void set(String key, String value) {
		if (value == null) {
			fields.remove(key);
		} else {
			fields.put(key, value);
		}
	}

	/** @return the id to change the contact by; the server API has one id per contact */
	public String getEntryIdOrId() {
		// Returns the identifier unchanged, so it is whatever id the constructor was given.
		return getIdentifier();
	}

	/** @return the address of the contact's picture, null when it has none */
	public String getImageURL() {
		// There is no matching setter; this value is present only if "image_url" was put into the
		// map through getFields.
		return fields.get("image_url");
	}

	/**
	 * Has no getter; the value is read back with getFields().get("adr_work_ext").
	 */
	public void setAdr_work_ext(String value) {
		set("adr_work_ext", value);
	}

	public String getGivenname() {
		return fields.get("givenname");
	}

	public void setGivenname(String value) {
		set("givenname", value);
	}

	public String getSurname() {
		return fields.get("surname");
	}

	public void setSurname(String value) {
		set("surname", value);
	}

	public String getMiddlename() {
		return fields.get("middlename");
	}

	public void setMiddlename(String value) {
		set("middlename", value);
	}

	public String getHonor_praefix() {
		return fields.get("honor_praefix");
	}

	public void setHonor_praefix(String value) {
		set("honor_praefix", value);
	}

	public String getHonor_suffix() {
		return fields.get("honor_suffix");
	}

	public void setHonor_suffix(String value) {
		set("honor_suffix", value);
	}

	public String getTitle() {
		return fields.get("title");
	}

	public void setTitle(String value) {
		set("title", value);
	}

	public String getOrg() {
		return fields.get("org");
	}

	public void setOrg(String value) {
		set("org", value);
	}

	public String getOrgunit() {
		return fields.get("orgunit");
	}

	public void setOrgunit(String value) {
		set("orgunit", value);
	}

	public String getPhone() {
		return fields.get("phone");
	}

	public void setPhone(String value) {
		set("phone", value);
	}

	public String getPhone2() {
		return fields.get("phone2");
	}

	public void setPhone2(String value) {
		set("phone2", value);
	}

	public String getFax() {
		return fields.get("fax");
	}

	public void setFax(String value) {
		set("fax", value);
	}

	public String getHome_phone() {
		return fields.get("home_phone");
	}

	public void setHome_phone(String value) {
		set("home_phone", value);
	}

	public String getHome_phone2() {
		return fields.get("home_phone2");
	}

	public void setHome_phone2(String value) {
		set("home_phone2", value);
	}

	public String getHome_fax() {
		return fields.get("home_fax");
	}

	public void setHome_fax(String value) {
		set("home_fax", value);
	}

	public String getMobile() {
		return fields.get("mobile");
	}

	public void setMobile(String value) {
		set("mobile", value);
	}

	public String getMail() {
		return fields.get("mail");
	}

	public void setMail(String value) {
		set("mail", value);
	}

	public String getMail2() {
		return fields.get("mail2");
	}

	public void setMail2(String value) {
		set("mail2", value);
	}

	public String getMail3() {
		return fields.get("mail3");
	}

	public void setMail3(String value) {
		set("mail3", value);
	}

	public String getUrl() {
		return fields.get("url");
	}

	public void setUrl(String value) {
		set("url", value);
	}

	public String getHome_url() {
		return fields.get("home_url");
	}

	public void setHome_url(String value) {
		set("home_url", value);
	}

	public String getAdr_work_pob() {
		return fields.get("adr_work_pob");
	}

	public void setAdr_work_pob(String value) {
		set("adr_work_pob", value);
	}

	public String getAdr_work_zip() {
		return fields.get("adr_work_zip");
	}

	public void setAdr_work_zip(String value) {
		set("adr_work_zip", value);
	}

	public String getAdr_work_location() {
		return fields.get("adr_work_location");
	}

	public void setAdr_work_location(String value) {
		set("adr_work_location", value);
	}

	public String getAdr_work_region() {
		return fields.get("adr_work_region");
	}

	public void setAdr_work_region(String value) {
		set("adr_work_region", value);
	}

	public String getAdr_work_country() {
		return fields.get("adr_work_country");
	}

	public void setAdr_work_country(String value) {
		set("adr_work_country", value);
	}

	public String getAdr_work_street() {
		return fields.get("adr_work_street");
	}

	public void setAdr_work_street(String value) {
		set("adr_work_street", value);
	}

	public String getDescription() {
		return fields.get("description");
	}

	public void setDescription(String value) {
		set("description", value);
	}

	/**
	 * The birthday is not in the map, so getFields does not carry it and it has to be handled on
	 * its own.
	 */
	public Date getBirthday() {
		return birthday;
	}

	public void setBirthday(Date birthday) {
		this.birthday = birthday;
	}

	public String[] getCategories() {
		return categories;
	}

	/**
	 * Stores the array passed in, not a copy, so later changes to that array are seen through
	 * getCategories.
	 */
	public void setCategories(String[] categories) {
		this.categories = categories;
	}
}
