/*
 * Builds links and HTML snippets that let a web page send files into, or pick files up from, a
 * space of the local user. Most payloads are a string map of sender id, sender device id, space id
 * and, for pickup, recipient and space options, flattened by Collections.mapToString, encrypted by
 * EncryptionService with a key joined from IEnc constants, then Base64- and URL-encoded as the
 * binferuid parameter. Spaces with a non-empty UID_SHORT option use that short code instead.
 * Custom base URLs come from preferences and are saved only after a license check and a fetch
 * showing the page holds the matching loader call.
 */
package com.eldanex.core.service;

import com.eldanex.base.service.EncryptionService;
import com.eldanex.base.service.IEnc;
import com.eldanex.base.service.ILicense;
import com.eldanex.base.service.IOService;
import com.eldanex.base.service.IPreferences;
import com.eldanex.base.service.ISpace;
import com.eldanex.base.service.IUser;
import com.eldanex.base.util.Base64;
import com.eldanex.base.util.Collections;
import com.eldanex.base.xml.XMLUtil;
import com.eldanex.core.service.IService;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class WebAppsService {

    /**
     * Facade for every user, network, space, preference, license, file and contact lookup below;
     * set once by the constructor and never replaced.
     */
    IService service;

    public WebAppsService(IService is) {
        service = is;
    }

    /**
     * Writes space id, self id and self device id into the caller's map, overwriting any values
     * already under those keys, so the map is changed for the caller too. A "?" is added only when
     * the base has none, but "&" is always added, so base "page" gives "page?&binferuid=..." and
     * "page?a=1" gives "page?a=1&binferuid=...". The key order matches the pickup payloads.
     */
    private String getWebAppURL(String baseURL, String spaceid, Map<String, String> shareMsgData) throws Exception {
        shareMsgData.put(ISpace.SPACEID, spaceid);
        shareMsgData.put(IUser.FROM, service.getUserService().getSelfID());
        shareMsgData.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());

        StringBuilder pickupURLBuilder = new StringBuilder();
        pickupURLBuilder.append(baseURL);
        if (!baseURL.contains("?")) {
            pickupURLBuilder.append("?");
        }
        pickupURLBuilder.append("&");
        pickupURLBuilder.append("binferuid=");
        String pixin = Collections.mapToString(shareMsgData);
        String pcmd = IEnc.SK1 + IEnc.SK4 + IEnc.SK3;
        byte[] pixen = EncryptionService.enCrypt(pixin, pcmd);
        String pstr = new String((new Base64()).encode(pixen));
        pickupURLBuilder.append(URLEncoder.encode(pstr, "UTF-8"));
        return pickupURLBuilder.toString();
    }

    /**
     * Fills in the local user id and device id as the sender and delegates.
     */
    public String getWebDropURL(String spaceid) throws Exception {
        return getWebDropURL(service.getUserService().getSelfID(), service.getNetworkService().getSelfDeviceID(), spaceid);
    }

    public String getWebDropURL(String from, String deviceidfrom, String spaceid) throws Exception {
        // When the private cloud service reports a client, no drop link is offered and callers get
        // an empty string.
        if (service.getPrivateCloudService().isClient()) {
            return "";
        }

        Map<String, String> shareMsgData = new HashMap<String, String>();
        shareMsgData.put(IUser.FROM, from);
        shareMsgData.put(IUser.DEVICEIDFROM, deviceidfrom);
        shareMsgData.put(ISpace.SPACEID, spaceid);

        StringBuilder webDropURL = new StringBuilder();
        String pixin;
        byte[] pixen;
        String pstr;
        String pcmd;

        // Any exception in this block is dropped, and an unknown space (null lookup) skips the
        // block too, so both cases return an empty string instead of throwing.
        try {
            Map<String, String> s = service.getSpaceService().getSpaceById(spaceid);

            if (s != null) {
                Map<String, String> o = service.getSpaceService().getSpaceOptions(spaceid);
                // The short-code form is chosen only when UID_SHORT is present and non-empty; an
                // empty value falls through to the encrypted form.
                boolean uid_short_exists = (o.containsKey("UID_SHORT") && !o.get("UID_SHORT").isEmpty());

                // A null or empty preference means no custom site was saved, so the built-in send
                // page is used.
                String webDropBaseURL = service.getPreferencesService().getPref(IPreferences.WEBDROPCUSTOMURL, "");

                if (webDropBaseURL == null || webDropBaseURL.length() <= 0) {
                    webDropBaseURL = "https://www.fileshare.example/apps/send";
                }

                // Short-code form carries only the code, for example "?code=abc"; the sender map
                // built above is not used on this path.
                if (uid_short_exists) {
                    webDropURL.append(webDropBaseURL).append("?code=").append(o.get("UID_SHORT"));
                } else {
                    pixin = Collections.mapToString(shareMsgData);
                    // Drop payloads join the key parts as SK1, SK3, SK4, while pickup payloads use
                    // SK1, SK4, SK3; the order decides which key the payload is encrypted under.
                    pcmd = IEnc.SK1 + IEnc.SK3 + IEnc.SK4;
                    pixen = EncryptionService.enCrypt(pixin, pcmd);
                    pstr = new String((new Base64()).encode(pixen));
                    webDropURL.append(webDropBaseURL).append("?binferuid=").append(URLEncoder.encode(pstr, "UTF-8"));
                }
            }
        } catch (Exception e) {
        }
        return webDropURL.toString();
    }

    /**
     * Returns a fixed-size embed block for the drop web app, bound to a space when spaceid is
     * given.
     */
    public String getWebDropCode(String spaceid) throws Exception {
        if (service.getPrivateCloudService().isClient()) {
            return "";
        }

        // Runs before the try block, so a missing license reaches the caller as an exception,
        // whereas later failures are appended as message text into the returned HTML.
        checkWebDropLicense();

        StringBuilder webappHTMLCode = new StringBuilder();
        try {
            Map<String, String> shareMsgData = new HashMap<String, String>();
            shareMsgData.put(IUser.FROM, service.getUserService().getSelfID());
            shareMsgData.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());

            // A null spaceid leaves the space key out and, below, skips encryption entirely so the
            // loader gets an empty argument.
            if (spaceid != null) {
                shareMsgData.put(ISpace.SPACEID, spaceid);
            }

            webappHTMLCode.append("<div style=\"width:320px;height:568px;margin:0 auto\">");
            webappHTMLCode.append("<script id=\"b-webdrop\" src=\"https://www.fileshare.example/b4/fileshare.js\" type=\"text/javascript\"></script>");
            webappHTMLCode.append("<script type=\"text/javascript\">");
            if (spaceid != null) {
                String pixin = Collections.mapToString(shareMsgData);
                String pcmd = IEnc.SK1 + IEnc.SK3 + IEnc.SK4;
                byte[] pixen = EncryptionService.enCrypt(pixin, pcmd);
                String pstr = new String((new Base64()).encode(pixen));
                // URL-encoding turns the Base64 characters +, / and = into percent escapes, so no
                // quote or plus ends up inside the single-quoted script argument.
                webappHTMLCode.append("eldanex.loadWebDrop('binferuid=").append(URLEncoder.encode(pstr, "UTF-8")).append("');");
            } else {
                webappHTMLCode.append("eldanex.loadWebDrop('');");
            }
            webappHTMLCode.append("</script>");
            webappHTMLCode.append("</div>");
        } catch (Exception e) {
            webappHTMLCode.append(e.getMessage());
        }
        return webappHTMLCode.toString();
    }

    /**
     * Fetches the page at the given address and requires its text to contain the drop loader call;
     * a malformed address, network error or missing call all surface as exceptions.
     */
    public void testWebDropURLForSite(String webDropSiteURL) throws Exception {
        checkWebDropLicense();

        URL url = new URL(webDropSiteURL);
        InputStream is = url.openStream();
        String downloadedHTML = IOService.readStreamIntoString(is);
        is.close();
        if (downloadedHTML.contains("eldanex.loadWebDrop") == false) {
            throw new Exception("File Upload embed code not found");
        }
    }

    /**
     * Unlike getWebDropCode, the loader is always called with an empty argument, so the snippet is
     * not bound to any space.
     */
    public String getWebDropEmbedCodeForSite() throws Exception {
        if (service.getPrivateCloudService().isClient()) {
            return "";
        }

        checkWebDropLicense();

        StringBuilder webappHTMLCode = new StringBuilder();
        try {
            Map<String, String> shareMsgData = new HashMap<String, String>();
            shareMsgData.put(IUser.FROM, service.getUserService().getSelfID());
            shareMsgData.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());

            webappHTMLCode.append("<div style=\"width:320px;height:568px;margin:0 auto\">");
            webappHTMLCode.append("<script id=\"b-webdrop\" src=\"https://www.fileshare.example/b4/fileshare.js\" type=\"text/javascript\"></script>");
            webappHTMLCode.append("<script type=\"text/javascript\">");
            webappHTMLCode.append("eldanex.loadWebDrop('');");
            webappHTMLCode.append("</script>");
            webappHTMLCode.append("</div>");
        } catch (Exception e) {
            webappHTMLCode.append(e.getMessage());
        }
        return webappHTMLCode.toString();
    }

    /**
     * Requires spaceid to name an existing space, since the lookup result is read without a null
     * check. The local user is both sender and recipient.
     */
    public String getWebPickupURL(String spaceid) {
        Map<String, String> s = service.getSpaceService().getSpaceById(spaceid);

        String subject = (String) s.get(ISpace.SUBJECT);
        String from = service.getUserService().getSelfID();
        String deviceidfrom = service.getNetworkService().getSelfDeviceID();
        String to = service.getUserService().getSelfID();
        Map<String, String> o = service.getSpaceService().getSpaceOptions(spaceid);

        return getWebPickupURL(spaceid, subject, from, deviceidfrom, to, o);
    }

    /**
     * Resolves the base URL from preferences, falling back to the built-in receive page, then
     * delegates; any exception is dropped and an empty string is returned.
     */
    public String getWebPickupURL(String spaceid, String subject, String from, String deviceidfrom, String to, Map<String, String> o) {
        if (service.getPrivateCloudService().isClient()) {
            return "";
        }

        StringBuilder defaultWebPickUpURL = new StringBuilder();
        try {
            String webPickupBaseURL = service.getPreferencesService().getPref(IPreferences.WEBPICKUPCUSTOMURL, "");

            if (webPickupBaseURL == null || webPickupBaseURL.length() <= 0) {
                webPickupBaseURL = "https://www.fileshare.example/apps/receive";
            }

            defaultWebPickUpURL.append(getWebPickupURL(webPickupBaseURL, subject, spaceid, o, from, deviceidfrom, to));
        } catch (Exception e) {
        }
        return defaultWebPickUpURL.toString();
    }

    /**
     * In short-code form the payload holds only UID_SHORT and the recipient. Otherwise it holds
     * space, sender, recipient and subject plus every space option. Base "page" gives
     * "page?&binferuid=...", while a base already holding a query keeps it. On failure the
     * exception message is appended to whatever was built, so the result may be a partial URL.
     */
    private String getWebPickupURL(String pickupURLBase, String subject, String spaceid, Map<String, String> o, String fromUserId, String fromDeviceId, String toUserid) {
        StringBuilder pickupURL = new StringBuilder();
        try {
            pickupURL.append(pickupURLBase);
            if (!pickupURLBase.contains("?")) {
                pickupURL.append("?");
            }
            Map<String, String> shareMsgData = new HashMap<String, String>();
            boolean usingUID = (o.containsKey("UID_SHORT") && !o.get("UID_SHORT").isEmpty());
            if (usingUID) {
                shareMsgData.put("UID_SHORT", o.get("UID_SHORT"));
                shareMsgData.put(IUser.TO, toUserid);
            } else {
                shareMsgData.put(ISpace.SPACEID, spaceid);
                shareMsgData.put(IUser.FROM, fromUserId);
                shareMsgData.put(IUser.DEVICEIDFROM, fromDeviceId);
                shareMsgData.put(IUser.TO, toUserid);
                shareMsgData.put(ISpace.SUBJECT, subject);
                // Options are copied after the fixed fields, so an option whose name equals one of
                // those keys replaces that field's value.
                for (String k : o.keySet()) {
                    shareMsgData.put(k, o.get(k));
                }
            }

            String pixin = Collections.mapToString(shareMsgData);
            String pcmd = IEnc.SK1 + IEnc.SK4 + IEnc.SK3;
            byte[] pixen = EncryptionService.enCrypt(pixin, pcmd);
            String pstr = new String((new Base64()).encode(pixen));
            pickupURL.append("&");
            pickupURL.append("binferuid=");
            pickupURL.append(URLEncoder.encode(pstr, "UTF-8"));
        } catch (Exception e) {
            pickupURL.append(e.getMessage());
        }
        return pickupURL.toString();
    }

    /**
     * Wraps the payload from getWebPickupCode in the pickup loader; that helper repeats the client
     * and license checks. If its encryption fails it returns "", and the loader then gets
     * "binferuid=" with no value.
     */
    public String getWebPickupEmbedCode(String spaceid) throws Exception {
        if (service.getPrivateCloudService().isClient()) {
            return "";
        }

        checkWebPickupLicense();

        StringBuilder webappHTMLCode = new StringBuilder();
        webappHTMLCode.append("<div>");
        webappHTMLCode.append("<script id=\"b-webpickup\" src=\"https://www.fileshare.example/b4/fileshare.js\" type=\"text/javascript\"></script>");
        webappHTMLCode.append("<script type=\"text/javascript\">");
        String codeStr = getWebPickupCode(spaceid);
        webappHTMLCode.append("eldanex.loadWebPickup('binferuid=").append(codeStr).append("');");
        webappHTMLCode.append("</script>");
        webappHTMLCode.append("</div>");
        return webappHTMLCode.toString();
    }

    /**
     * Site-wide variant: the loader gets an empty argument, so no space or recipient is bound.
     */
    public String getWebPickupEmbedCodeForSite() throws Exception {
        if (service.getPrivateCloudService().isClient()) {
            return "";
        }

        checkWebPickupLicense();

        StringBuilder webappHTMLCode = new StringBuilder();
        webappHTMLCode.append("<div>");
        webappHTMLCode.append("<script id=\"b-webpickup\" src=\"https://www.fileshare.example/b4/fileshare.js\" type=\"text/javascript\"></script>");
        webappHTMLCode.append("<script type=\"text/javascript\">");
        webappHTMLCode.append("eldanex.loadWebPickup('');");
        webappHTMLCode.append("</script>");
        webappHTMLCode.append("</div>");
        return webappHTMLCode.toString();
    }

    /**
     * For an unknown space the map stays empty but is still encrypted and returned. Otherwise the
     * payload holds space, sender, a pickup flag and a recipient; any encryption failure yields an
     * empty string instead of an exception.
     */
    private String getWebPickupCode(String spaceid) throws Exception {
        if (service.getPrivateCloudService().isClient()) {
            return "";
        }

        checkWebPickupLicense();

        Map<String, String> shareMsgData = new HashMap<String, String>();

        Map<String, String> s = service.getSpaceService().getSpaceById(spaceid);

        if (s != null) {
            List<Map<String, String>> members = service.getSpaceService().getMembers(spaceid);

            shareMsgData.put(ISpace.SPACEID, spaceid);
            shareMsgData.put(IUser.FROM, service.getUserService().getSelfID());
            shareMsgData.put(IUser.DEVICEIDFROM, service.getNetworkService().getSelfDeviceID());
            {
                // Pickup is allowed by default when the space has no such option.
                boolean allowPickupFile = true;
                Map<String, String> spaceOptions = service.getSpaceService().getSpaceOptions(spaceid);

                if (spaceOptions.containsKey(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW)) {
                    try {
                        // Any stored value other than a case-insensitive "true" reads as false,
                        // for example "yes" disables pickup.
                        allowPickupFile = Boolean.parseBoolean(spaceOptions.get(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW));
                    } catch (Exception e) {
                    }
                }
                try {
                    // A missing or non-numeric type makes parseByte throw, which is ignored so the
                    // flag from the option stands; received spaces always allow pickup whatever
                    // the option says.
                    byte type = Byte.parseByte(s.get(ISpace.TYPE));
                    if (type == ISpace.SPACE_TYPE_RECEIVED) {
                        allowPickupFile = true;
                    }
                } catch (Exception e) {
                }

                shareMsgData.put(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW, Boolean.toString(allowPickupFile));
            }
            // A space with exactly one member sends to that member, for example member list [u1]
            // gives recipient u1; an empty list or two or more members falls back to the local
            // user.
            if (members.size() == 1) {
                shareMsgData.put(IUser.TO, members.get(0).get(IUser.USERID));
            } else {
                shareMsgData.put(IUser.TO, service.getUserService().getSelfID());
            }
        }

        try {
            String pixin = Collections.mapToString(shareMsgData);
            String pcmd = IEnc.SK1 + IEnc.SK4 + IEnc.SK3;
            byte[] pixen = EncryptionService.enCrypt(pixin, pcmd);
            String pstr = new String((new Base64()).encode(pixen));
            String encodedCode = URLEncoder.encode(pstr, "UTF-8");
            return encodedCode;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Steps run in order: license, live fetch of the page, URL parse, then save, so the preference
     * is written only if every step passes. The saved value becomes the base used by
     * getWebPickupURL.
     */
    public void saveWebPickupURLForSite(String webPickupSiteURL) throws Exception {
        checkWebPickupLicense();

        testWebPickupURLForSite(webPickupSiteURL);

        //ensure a valid URL
        URL url = new URL(webPickupSiteURL);

        service.getPreferencesService().setPref(IPreferences.WEBPICKUPCUSTOMURL, webPickupSiteURL);
    }

    /**
     * Same sequence as the pickup save; the stored value becomes the base used by getWebDropURL
     * when no short code applies.
     */
    public void saveWebDropURLForSite(String webDropSiteURL) throws Exception {
        checkWebDropLicense();

        testWebDropURLForSite(webDropSiteURL);

        //ensure a valid URL
        URL url = new URL(webDropSiteURL);

        service.getPreferencesService().setPref(IPreferences.WEBDROPCUSTOMURL, webDropSiteURL);
    }

    /**
     * Fetches the page and requires the text to contain the pickup loader call; any failure
     * surfaces as an exception.
     */
    public void testWebPickupURLForSite(String webPickupSiteURL) throws Exception {
        checkWebPickupLicense();

        URL url = new URL(webPickupSiteURL);
        InputStream is = url.openStream();
        String downloadedHTML = IOService.readStreamIntoString(is);
        is.close();
        if (downloadedHTML.contains("eldanex.loadWebPickup") == false) {
            throw new Exception("Web Pickup embed code not found");
        }
    }

    /**
     * Emits a space element with one tag per space field, followed by a sibling options element,
     * with no enclosing root. Tags follow each map's iteration order. An unknown space makes the
     * first lookup null and the key iteration throws; no client or license check is made.
     */
    public String getFileUploadSpaceInfoAsXML(String spaceid) {
        StringBuilder webappHTMLCode = new StringBuilder();
        Map<String, String> s = service.getSpaceService().getSpaceById(spaceid);

        Iterator<String> i = null;

        webappHTMLCode.append("<space>");
        i = s.keySet().iterator();
        while (i.hasNext()) {
            String k = i.next();
            webappHTMLCode.append(XMLUtil.xmlTag(k, s.get(k)));
        }
        webappHTMLCode.append("</space>");

        Map<String, String> o = service.getSpaceService().getSpaceOptions(spaceid);
        webappHTMLCode.append("<options>");
        i = o.keySet().iterator();
        while (i.hasNext()) {
            String k = i.next();
            webappHTMLCode.append(XMLUtil.xmlTag(k, o.get(k)));
        }
        webappHTMLCode.append("</options>");

        return webappHTMLCode.toString();
    }

    /**
     * Builds an HTML mail body for the recipient. The file count is added only when positive, for
     * example 3 gives " and 3 file(s)". All exceptions are dropped, so a failure midway returns
     * the text built so far.
     */
    public String getSecureMessage(String spaceid, String subject, String from, String deviceidfrom, String to, Map<String, String> o) {
        StringBuilder emailMessage = new StringBuilder();
        try {
            emailMessage.append(service.getContactsService().getFirstName(from)).append(" has shared a secure message");
            int filesCount = service.getFilesService().getFilesCount(spaceid);
            if (filesCount > 0) {
                emailMessage.append(" and ").append(filesCount).append(" file(s)");
            }
            emailMessage.append(" with you via <a href=\"https://www.fileshare.example/download\">Fileshare</a>. Fileshare is a new way to communicate securely.");
            boolean allowPickupForEmails = false;
            try {
                // A missing option gives parseBoolean a null, which reads as false, so the body
                // falls back to install instructions instead of a pickup link.
                allowPickupForEmails = Boolean.parseBoolean(o.get(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW));
            } catch (Exception e) {
            }
            if (allowPickupForEmails) {
                emailMessage.append("<p><div style=\"font-size:150%; font-weight:600\"><a href=\"");
                // The link comes from the public getWebPickupURL, which returns an empty string
                // for a private cloud client, leaving an empty href.
                emailMessage.append(getWebPickupURL(spaceid, subject, from, deviceidfrom, to, o));
                emailMessage.append("\" target=\"_blank\">View Secure Message</a></div></p>");
            } else {
                emailMessage.append("<br>");
                emailMessage.append("You can receive them using Fileshare application. 1. Install Fileshare from <a href=\"https://www.fileshare.example/download\">download</a> page and 2. Create an account with your email id. Files will start downloading automatically.");
            }
        } catch (Exception e) {
        }
        return emailMessage.toString();
    }

    /**
     * Returns an empty string when the space has no files; otherwise adds a rule-separated notice
     * and, only when the pickup option reads true, a receive link.
     */
    public String getFilesSharedMessage(String spaceid, String subject, String from, String deviceidfrom, String to, Map<String, String> o) {
        StringBuilder emailMessage = new StringBuilder();
        try {
            int filesCount = service.getFilesService().getFilesCount(spaceid);
            if (filesCount > 0) {
                emailMessage.append("<hr>");
                emailMessage.append(service.getContactsService().getFirstName(from)).append(" has shared ");
                emailMessage.append(filesCount).append(" file(s)");
                emailMessage.append(" with you via <a href=\"https://www.fileshare.example/download\">Fileshare</a>. Fileshare is a new way to communicate securely.");
                boolean allowPickupForEmails = false;
                try {
                    allowPickupForEmails = Boolean.parseBoolean(o.get(ISpace.SPACE_OPTION_WEBPICKUP_ALLOW));
                } catch (Exception e) {
                }
                if (allowPickupForEmails) {
                    emailMessage.append("<br>");
                    emailMessage.append("<div style=\"font-size:150%; font-weight:600\"><a href=\"");
                    emailMessage.append(getWebPickupURL(spaceid, subject, from, deviceidfrom, to, o));
                    emailMessage.append("\" target=\"_blank\">Receive Files</a></div>");
                }
            }
        } catch (Exception e) {
        }
        return emailMessage.toString();
    }

    /**
     * Gate for every drop embed, test and save path; throws a generic exception when the license
     * service does not allow the embed feature.
     */
    private void checkWebDropLicense() throws Exception {
        if (service.getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_FILEUPLOAD.FileUpload_EmbedCode.name()) == false) {
            throw new Exception("No license to perform this action.");
        }
    }

    /**
     * Gate for the pickup embed, test and save paths; the helper that builds the pickup payload
     * calls it too, so the check runs twice per embed.
     */
    private void checkWebPickupLicense() throws Exception {
        if (service.getLicenseService().getFeatureAllowedBoolean(ILicense.FEATURES_LICENSE_FILESHARING.FileSharing_WebPickup_Integration.name()) == false) {
            throw new Exception("No license to perform this action.");
        }
    }
}
