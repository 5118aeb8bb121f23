package de.velledor.syncapplet.converters;

import com.moyosoft.connector.com.ComponentObjectModelException;
import com.moyosoft.connector.ms.outlook.contact.OutlookContact;
import com.moyosoft.connector.ms.outlook.folder.OutlookFolder;
import com.moyosoft.connector.ms.outlook.item.ItemType;

import de.velledor.client.exceptions.ClientException;
import de.velledor.client.objects.BSCWContact;
import de.velledor.client.util.Log;
import de.velledor.syncapplet.lightweightoutlookobjects.LwOutlookContact;
import de.velledor.syncapplet.resource.Messages;
import de.velledor.syncapplet.userinterface.errordisplay.ErrorWindow;
import de.velledor.syncapplet.util.ImageLoader;

import java.io.File;

/**
 * A Helper class to convert OutlookContact Entries to BSCWContacts and the reverse way.
 */
public class ContactConverter extends Converter {

    /**
     * Tag passed to Log.log so entries from this converter can be told apart.
     */
    private static final String CLASSNAME =
        "de.velledor.syncapplet.converters.ContactConverter";


    /**
     * Creates a contact in BSCW from an Outlook contact.
     * Shows an error window if Outlook cannot be reached.
     * @param outlookcontact outlookcontact
     * @return BSCW contact
     */
    public static BSCWContact createBSCWContactFromOutlookContact(LwOutlookContact
            outlookcontact) {
        BSCWContact bscwcontact = null;

        // If the constructor throws, bscwcontact stays null and the update call below returns
        // null, so callers must handle a null result.
        try {
            // bscw contacts need a lastname, so create a bscw contact with the lastname
            bscwcontact = new BSCWContact(outlookcontact.getLastName(), null);
        } catch (ComponentObjectModelException com) {
            new ErrorWindow(new ClientException(
                                "Component Object Model Exception - Unable to communicate with Outlook\n\n "
                                + com.getMessage(), com,
                                ErrorWindow.CRITICAL));
        }

        return updateBSCWContactFromOutlookContact(outlookcontact, bscwcontact);
    }


    /**
     * Update a BSCWContact from an OutlookContact
     * @param lwolcontact outlookcontact
     * @param bscwcontact related BSCWContact
     * @return BSCWContact
     */
    public static BSCWContact updateBSCWContactFromOutlookContact(LwOutlookContact
            lwolcontact,
            BSCWContact bscwcontact) {

        // Null arrives here when creation failed above; returning early avoids dereferencing it.
        if (bscwcontact == null)
            return null;

        // Fetches the full Outlook item by ID, since the lightweight wrapper only caches a few
        // name fields.
        OutlookContact olcontact = lwolcontact.getItem();

        try {
            bscwcontact.setGivenname(olcontact.getFirstName());

            // bscwcontact must always have a surname
            if (!(olcontact.getLastName().trim().equals("")))
                bscwcontact.setSurname(olcontact.getLastName());
            else
                bscwcontact.setSurname(Messages.getString("ContactConverter.noSurname"));


            bscwcontact.setMiddlename(olcontact.getMiddleName());

            // BSCWatcher Honor_praefix=Title
            bscwcontact.setHonor_praefix(olcontact.getTitle());

            // BSCWatcher Honor_sufix=Suffix
            bscwcontact.setHonor_suffix(olcontact.getSuffix());

            // BSCWatcher Title=Job Title
            bscwcontact.setTitle(olcontact.getJobTitle());

            // BSCWatcher Org=CompanyName
            bscwcontact.setOrg(olcontact.getCompanyName());

            // BSCWatcher Orgunit=Department
            bscwcontact.setOrgunit(olcontact.getDepartment());

            bscwcontact.setPhone(olcontact.getBusinessTelephoneNumber());

            bscwcontact.setPhone2(olcontact.getBusiness2TelephoneNumber());

            bscwcontact.setFax(olcontact.getBusinessFaxNumber());

            bscwcontact.setHome_phone(olcontact.getHomeTelephoneNumber());

            bscwcontact.setHome_phone2(olcontact.getHome2TelephoneNumber());

            bscwcontact.setHome_fax(olcontact.getHomeFaxNumber());

            bscwcontact.setMobile(olcontact.getMobileTelephoneNumber());

            bscwcontact.setMail(olcontact.getEmail1Address());

            bscwcontact.setMail2(olcontact.getEmail2Address());

            bscwcontact.setMail3(olcontact.getEmail3Address());

            bscwcontact.setHome_url(olcontact.getPersonalHomePage());

            bscwcontact.setUrl(olcontact.getBusinessHomePage());


            bscwcontact.setAdr_work_pob(olcontact.getBusinessAddressPostOfficeBox());

            // There is no Outlook field for this, so any existing value is cleared on every
            // update.
            bscwcontact.setAdr_work_ext(null);

            bscwcontact.setAdr_work_zip(olcontact.getBusinessAddressPostalCode());

            bscwcontact.setAdr_work_location(olcontact.getBusinessAddressCity());

            bscwcontact.setAdr_work_region(olcontact.getBusinessAddressState());

            bscwcontact.setAdr_work_country(olcontact.getBusinessAddressCountry());

            bscwcontact.setBirthday(olcontact.getBirthday());

            bscwcontact.setAdr_work_street(olcontact.getBusinessAddressStreet());

            bscwcontact.setDescription(olcontact.getBody());

            String ol_categories = olcontact.getCategories();

            Log.log(CLASSNAME, "Outlook->BSCW: OL-Categories="+ol_categories);

            String[] categories = null;
            // A null or empty category string leaves categories null, which clears the BSCW
            // categories instead of setting one blank entry.
            if (ol_categories!=null && ol_categories.length() > 0)
                 categories = splitCategoryString(ol_categories, ";");

            bscwcontact.setCategories(categories);

        } catch (ComponentObjectModelException com) {
            new ErrorWindow(new ClientException(
                                "Component Object Model Exception - Unable to communicate with Outlook\n\n ",
                                com, ErrorWindow.CRITICAL));
        } finally {
            // Releases the COM object fetched through getItem(), also when copying failed; it is
            // not touched again after this point.
            olcontact.getDispatch().dispose();
        }

        return bscwcontact;
    }


    /**
     * Create an outlook contact from a bscwcontact
     * @param bscwcontact BSCWContact
     * @param folder OutlookFolder
     * @return LwOutlookContact
     */
    public static LwOutlookContact createOutlookContactFromBSCWContact(
            BSCWContact bscwcontact, OutlookFolder folder) {

        OutlookContact newcontact = null;

        try {
            // The item is saved once before its fields are filled, and the saved item is then
            // reloaded by ID through the lightweight wrapper.
            newcontact = (OutlookContact) folder.createItem(ItemType.CONTACT);
            newcontact.save();
            
        } catch (ComponentObjectModelException com) {
            new ErrorWindow(new ClientException(
                                "Component Object Model Exception - Unable to communicate with Outlook\n\n ",
                                com,
                                ErrorWindow.CRITICAL));
            // Nothing is created in the folder in this case, so there is no update to run.
            return null;
        }

        return updateOutlookContactFromBSCWContact(bscwcontact, new LwOutlookContact(newcontact));
    }


    /**
     * Update an outlook contact from a bscwcontact
     * @param bscwcontact object for update
     * @param lwolcontact OutlookContact for update
     * @return LwOutlookContact
     */
    public static LwOutlookContact updateOutlookContactFromBSCWContact(
            BSCWContact bscwcontact, LwOutlookContact lwolcontact) {

        OutlookContact olcontact = lwolcontact.getItem();

        try {

            olcontact.setFirstName(bscwcontact.getGivenname());

            olcontact.setLastName(bscwcontact.getSurname());

            olcontact.setMiddleName(bscwcontact.getMiddlename());

            // BSCWatcher set Title to Honor_praefix
            olcontact.setTitle(bscwcontact.getHonor_praefix());

            // BSCWatcher set Honor_sufix to Suffix
            olcontact.setSuffix(bscwcontact.getHonor_suffix());

            // BSCWatcher set Title to Job Title
            olcontact.setJobTitle(bscwcontact.getTitle());

            // check if we have and organization
            // BSCWatcher sometimes send organizations as superorganizations
            // we need to translate them to single organizations

            String company = null;
            try {
                // Cuts a form like "(Org,Parent...)": for "(Acme,Group)" this gives "Acme"; a plain
                // name is kept whole. If there is no comma, indexOf returns -1 and substring throws,
                // so the catch falls back to the whole value. A null org also lands there and passes
                // null on.
                company = bscwcontact.getOrg().startsWith("(")
                        ? bscwcontact.getOrg().substring(1, bscwcontact.getOrg().indexOf(",")) : bscwcontact.getOrg();
            } catch (Exception ex) {
                company = bscwcontact.getOrg();
            }

            // BSCWatcher set Company name to Org
            olcontact.setCompanyName(company);

            // BSCWatcher set Department to Org Unit
            olcontact.setDepartment(bscwcontact.getOrgunit());

            // BSCWatcher business phone 1
            olcontact.setBusinessTelephoneNumber(bscwcontact.getPhone());

            // BSCWatcher business phone 2
            olcontact.setBusiness2TelephoneNumber(bscwcontact.getPhone2());

            // BSCWatcher business fax
            olcontact.setBusinessFaxNumber(bscwcontact.getFax());

            // BSCWatcher home phone 1
            olcontact.setHomeTelephoneNumber(bscwcontact.getHome_phone());

            // BSCWatcher home phone 2
            olcontact.setHome2TelephoneNumber(bscwcontact.getHome_phone2());

            // BSCWatcher Home fax
            olcontact.setHomeFaxNumber(bscwcontact.getHome_fax());

            // BSCWatcher Mobile
            olcontact.setMobileTelephoneNumber(bscwcontact.getMobile());

            // BSCWatcher Email address 1 + 2 + 3
            olcontact.setEmail1Address(bscwcontact.getMail());
            olcontact.setEmail2Address(bscwcontact.getMail2());
            olcontact.setEmail3Address(bscwcontact.getMail3());

            // BSCWatcher set Homepage 1 to Business + 2 to Personal
            olcontact.setBusinessHomePage(bscwcontact.getUrl());
            olcontact.setPersonalHomePage(bscwcontact.getHome_url());

            olcontact.setBusinessAddressPostOfficeBox(bscwcontact.getAdr_work_pob());
            olcontact.setBusinessAddressPostalCode(bscwcontact.getAdr_work_zip());
            olcontact.setBusinessAddressCity(bscwcontact.getAdr_work_location());
            olcontact.setBusinessAddressState(bscwcontact.getAdr_work_region());
            olcontact.setBusinessAddressCountry(bscwcontact.getAdr_work_country());

            // set birthday
            olcontact.setBirthday(bscwcontact.getBirthday());

            // complete street
            olcontact.setBusinessAddressStreet(bscwcontact.getAdr_work_street());

            olcontact.setBody(bscwcontact.getDescription());
            
            // Joined with "; ", which splitCategoryString accepts on the way back because it trims
            // each part after splitting on ";".
            String ol_categories = getCategoryString(bscwcontact.getCategories(),"; " );

            Log.log(CLASSNAME,"Set OL categories to "+ol_categories);

            olcontact.setCategories(ol_categories);            
            
        } catch (ComponentObjectModelException com) {
            new ErrorWindow(new ClientException(
                                "Component Object Model Exception - Unable to communicate with Outlook\n\n ",
                                com, ErrorWindow.CRITICAL));
            olcontact.getDispatch().dispose();
            return null;
        }

        // Image problems are only printed and do not stop the save below, so a contact is stored
        // even without its picture.
        try {
            // adjust the pictures
            String imageURL = bscwcontact.getImageURL();

            if (imageURL != null) {
                ImageLoader imgloader = new ImageLoader(imageURL);
                File img = imgloader.load();
                // if we have image data add them to the contact
                if (img != null) {
                    // An existing picture is removed first, so the new one replaces it.
                    if (olcontact.hasPicture())
                        olcontact.removePicture();

                    olcontact.addPicture(img);
                }
            }
        } catch (ComponentObjectModelException com) {
            System.err.println("Component Object Model Exception - cannot set image - reason: " +
                               com);
        }

        try {
            // Returns a new wrapper built from the saved item, so it holds the updated ID,
            // modification time and names.
            olcontact.save();
            return new LwOutlookContact(olcontact);
        } catch (ComponentObjectModelException com) {
            new ErrorWindow(new ClientException(
                                "Component Object Model Exception - Unable to communicate with Outlook\n\n ",
                                com, ErrorWindow.CRITICAL));
            olcontact.getDispatch().dispose();
            return null;
        }

    }


}
