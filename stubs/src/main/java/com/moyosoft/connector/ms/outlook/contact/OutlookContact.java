/*
 * Stands in for the commercial Windows Outlook connector (own code, written from the sync
 * applet's calls): a contact. Unset texts read as "", and setting null unsets them. A picture
 * added or removed is stored or dropped at save().
 */
package com.moyosoft.connector.ms.outlook.contact;

import com.moyosoft.connector.ms.outlook.OutlookStore;
import com.moyosoft.connector.ms.outlook.item.OutlookItem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.Properties;

/**
 * Keeps a contact's fields in the item's properties through OutlookItem's get and set, and keeps
 * its picture as a file named from the item id plus ".picture" beside the item file. The picture's
 * bytes are read when addPicture is called and held in memory until save(). save() writes the item
 * first, so a new contact already has its id when the picture's path is formed. The full name is
 * not stored; it is built from the name parts each time it is read.
 */
public class OutlookContact extends OutlookItem {
    private byte[] newPicture;
    private boolean pictureRemoved;

    public OutlookContact(File folder, File file, Properties values) {
        super(folder, file, values, "contact");
    }

    /** Title, first, middle and last name and suffix, as far as they are set. */
    public String getFullName() {
        StringBuilder name = new StringBuilder();
        for (String part : new String[] {getTitle(), getFirstName(), getMiddleName(), getLastName(), getSuffix()}) {
            if (part.trim().length() > 0) {
                name.append(name.length() > 0 ? " " : "").append(part.trim());
            }
        }
        return name.toString();
    }

    @Override
    public void save() {
        super.save();
        if (pictureRemoved) {
            picture().delete();
        }
        if (newPicture != null) {
            try {
                Files.write(picture().toPath(), newPicture);
            } catch (IOException e) {
                throw OutlookStore.failure("Cannot write " + picture(), e);
            }
        }
        newPicture = null;
        pictureRemoved = false;
    }

    public boolean hasPicture() {
        // A removal waiting for save() hides a stored picture. A new picture added after it counts
        // as present.
        return newPicture != null || !pictureRemoved && getItemId() != null && picture().isFile();
    }

    public void removePicture() {
        newPicture = null;
        pictureRemoved = true;
    }

    public void addPicture(File picture) {
        try {
            newPicture = Files.readAllBytes(picture.toPath());
        } catch (IOException e) {
            throw OutlookStore.failure("Cannot read the picture " + picture, e);
        }
    }

    public Date getBirthday() { return getDate("Birthday"); }
    public void setBirthday(Date value) { set("Birthday", value); }

    public String getFirstName() { return get("FirstName"); }
    public void setFirstName(String value) { set("FirstName", value); }

    public String getLastName() { return get("LastName"); }
    public void setLastName(String value) { set("LastName", value); }

    public String getMiddleName() { return get("MiddleName"); }
    public void setMiddleName(String value) { set("MiddleName", value); }

    public String getTitle() { return get("Title"); }
    public void setTitle(String value) { set("Title", value); }

    public String getSuffix() { return get("Suffix"); }
    public void setSuffix(String value) { set("Suffix", value); }

    public String getJobTitle() { return get("JobTitle"); }
    public void setJobTitle(String value) { set("JobTitle", value); }

    public String getCompanyName() { return get("CompanyName"); }
    public void setCompanyName(String value) { set("CompanyName", value); }

    public String getDepartment() { return get("Department"); }
    public void setDepartment(String value) { set("Department", value); }

    public String getBusinessTelephoneNumber() { return get("BusinessTelephoneNumber"); }
    public void setBusinessTelephoneNumber(String value) { set("BusinessTelephoneNumber", value); }

    public String getBusiness2TelephoneNumber() { return get("Business2TelephoneNumber"); }
    public void setBusiness2TelephoneNumber(String value) { set("Business2TelephoneNumber", value); }

    public String getBusinessFaxNumber() { return get("BusinessFaxNumber"); }
    public void setBusinessFaxNumber(String value) { set("BusinessFaxNumber", value); }

    public String getHomeTelephoneNumber() { return get("HomeTelephoneNumber"); }
    public void setHomeTelephoneNumber(String value) { set("HomeTelephoneNumber", value); }

    public String getHome2TelephoneNumber() { return get("Home2TelephoneNumber"); }
    public void setHome2TelephoneNumber(String value) { set("Home2TelephoneNumber", value); }

    public String getHomeFaxNumber() { return get("HomeFaxNumber"); }
    public void setHomeFaxNumber(String value) { set("HomeFaxNumber", value); }

    public String getMobileTelephoneNumber() { return get("MobileTelephoneNumber"); }
    public void setMobileTelephoneNumber(String value) { set("MobileTelephoneNumber", value); }

    public String getEmail1Address() { return get("Email1Address"); }
    public void setEmail1Address(String value) { set("Email1Address", value); }

    public String getEmail2Address() { return get("Email2Address"); }
    public void setEmail2Address(String value) { set("Email2Address", value); }

    public String getEmail3Address() { return get("Email3Address"); }
    public void setEmail3Address(String value) { set("Email3Address", value); }

    public String getPersonalHomePage() { return get("PersonalHomePage"); }
    public void setPersonalHomePage(String value) { set("PersonalHomePage", value); }

    public String getBusinessHomePage() { return get("BusinessHomePage"); }
    public void setBusinessHomePage(String value) { set("BusinessHomePage", value); }

    public String getBusinessAddressPostOfficeBox() { return get("BusinessAddressPostOfficeBox"); }
    public void setBusinessAddressPostOfficeBox(String value) { set("BusinessAddressPostOfficeBox", value); }

    public String getBusinessAddressPostalCode() { return get("BusinessAddressPostalCode"); }
    public void setBusinessAddressPostalCode(String value) { set("BusinessAddressPostalCode", value); }

    public String getBusinessAddressCity() { return get("BusinessAddressCity"); }
    public void setBusinessAddressCity(String value) { set("BusinessAddressCity", value); }

    public String getBusinessAddressState() { return get("BusinessAddressState"); }
    public void setBusinessAddressState(String value) { set("BusinessAddressState", value); }

    public String getBusinessAddressCountry() { return get("BusinessAddressCountry"); }
    public void setBusinessAddressCountry(String value) { set("BusinessAddressCountry", value); }

    public String getBusinessAddressStreet() { return get("BusinessAddressStreet"); }
    public void setBusinessAddressStreet(String value) { set("BusinessAddressStreet", value); }

    public String getBody() { return get("Body"); }
    public void setBody(String value) { set("Body", value); }

    public String getCategories() { return get("Categories"); }
    public void setCategories(String value) { set("Categories", value); }
}
