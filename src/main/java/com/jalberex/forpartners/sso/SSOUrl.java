/*
 * Builds a single sign-on URL whose auth token is the hex form of "company user timestamp",
 * encrypted with a private key read from a file unless encryption is turned off. Callers set the
 * fields through setters and then call getURL, which runs validate first. The command-line path
 * instead goes parseCommandLine, then validateAndSetParameters, which applies each option and runs
 * validate, then the private getURL with validation skipped. The target picks the default host and
 * path, and decides which query parameters follow the partner id.
 */
package com.jalberex.forpartners.sso;

import com.jalberex.forpartners.encryption.NLrsa;
import com.jalberex.forpartners.encryption.Utils;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SSOUrl {

    /**
     * When true, main prints the configured instance through toString before looking at the
     * validation result; nothing in the class sets it.
     */
    private static boolean debug = false;

    private String encryptionKeyFileName = null;
    private String partnerId = null;
    /**
     * Defaults to true; when false, the token is the hex of the plain text itself.
     */
    private boolean doEncryption = true;
    private Target target;
    private String domain;
    private String nscompanyid;
    private boolean hideloginpage = false;
    private String returnUrl;
    private String landingurl;
    private String siteId;

    public String getNsCompanyId() {
        return nscompanyid;
    }

    public void setNsCompanyId(String companyId) {
        this.nscompanyid = companyId;
    }

    public String getSiteId() {
        return siteId;
    }

    public void setSiteId(String siteId) {
        this.siteId = siteId;
    }

    //All of the things which vary when generating a URL based on if the target is the application or the website

    public enum Target {
        /**
         * Each constant pairs a default host with a path. The host and path constants further down
         * are compile-time string constants, so they are already set when the enum initializes.
         */
        SITE(SITEDOMAIN, SITEURL), APP(APPDOMAIN, APPURL);
        String domain;
        String url;

        Target(String domain, String url) {
            this.domain = domain;
            this.url = url;
        }
    }

    private static boolean hasValue(String name) {
        return name != null && name.length() > 0;
    }

    /**
     * Reports the first rule broken, listing all missing required properties together ahead of any
     * other rule. For example, target SITE with neither a company id nor a domain fails the
     * company-id rule, and SITE with a domain and a site id fails the rule after it.
     */
    private void validate() throws Exception {

        String errMsg = null;
        StringBuffer missingElements = new StringBuffer();
        if (!hasValue(encryptionKeyFileName)) missingElements.append("\n\tencryption key");
        if (!hasValue(partnerId)) missingElements.append("\n\tpartner id");
        if (target == null) missingElements.append("\n\ttarget");

        if (missingElements.length() > 0) {
            errMsg = "The following properties must be set:" + missingElements.toString();
        } else if (target != null && target == Target.APP && hasValue(domain)) {
            errMsg = "The current target is \"app\", yet a domain has been specifieid.  This is inconsistent.";
        } else if (hideloginpage && !hasValue(returnUrl)) {
            errMsg = "When \"hideloginpage\" is specified, a return url must also be present";
        } else if (target == Target.SITE && !hasValue(nscompanyid) && !hasValue(domain)) {
            errMsg = "The NetSuite company id must be set when a domain is not set and \"site\" is the target";
        } else if (target == Target.SITE && hasValue(domain) && (hasValue(nscompanyid) || hasValue(siteId))) {
            errMsg = "When the domain is specified, neither the site id nor the nesuite company id can be specified";
        } else if (target == Target.APP && (hasValue(siteId) || hasValue(domain) || hasValue(nscompanyid))) {
            errMsg = "When the target is \"app\", domain, site id and NetSuite company id should not be specified";
        }

        if (hasValue(errMsg)) {
            throw new Exception(errMsg);
        }
    }

    //-----------------------------------------------------------------------------------------------
    public boolean getEncrypt() {
        return doEncryption;
    }

    public void setEncrypt(boolean encrypt) {
        this.doEncryption = encrypt;
    }

    public Target getTarget() {
        return target;
    }

    public void setTarget(Target target) {
        this.target = target;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public boolean getHideloginpage() {
        return hideloginpage;
    }

    public void setHideloginpage(boolean hideloginpage) {
        this.hideloginpage = hideloginpage;
    }

    public String getReturnUrl() {
        return returnUrl;
    }

    public void setReturnUrl(String returnurl) {
        this.returnUrl = returnurl;
    }

    public String getLandingurl() {
        return landingurl;
    }

    public void setLandingUrl(String landingurl) {
        this.landingurl = landingurl;
    }

    public void setEncryptionKeyFileName(String s) {
        encryptionKeyFileName = s;
    }

    public void setNetSuitePartnerId(String s) {
        partnerId = s;
    }

    //-----------------------------------------------------------------------------------------------

    public String getURL(String comp, String user) throws Exception {
        return getURL(comp, user, true);
    }

    /**
     * validateBeforeGetUrl is false only when called from main, which has already validated
     * through validateAndSetParameters; the public overload always validates.
     */
    private String getURL(String comp, String user, boolean validateBeforeGetUrl) throws Exception {

        if (validateBeforeGetUrl)
            validate();

        String plainText = null;
        String cypherText = null;
        byte[] cypherBits = null;
        byte[] key = null;

        // The key file is read before the space check, so a missing key file fails first even when
        // comp or user would be rejected.
        if (doEncryption) {
            key = Utils.fileNameToByteArray(encryptionKeyFileName);
        }

        // A single space separates the three sub-tokens in the plain text, so a space inside
        // either value would break that split.
        if (comp.contains(" ") || user.contains(" "))
            throw new Exception("Authentication sub-token contains space character (reserved as sub-token delimiter).");

        // Milliseconds since the epoch; with comp "123" and user "456", the plain text is "123 456
        // " followed by that number.
        long timeStamp = (new Date()).getTime();

        plainText = comp + " " + user + " " + timeStamp;

        // getBytes uses the platform default charset, for both the encrypted and the unencrypted
        // form.
        cypherBits = doEncryption ? NLrsa.privateEncrypt(plainText.getBytes(), key) : plainText.getBytes();

        cypherText = Utils.byteArrayToHexString(cypherBits, false);

        StringBuffer url = new StringBuffer(PROTOCOL).append("://");
        // An explicit domain replaces the target's default host, and the target's path is always
        // appended.
        url.append(hasValue(domain) ? domain : target.domain).append(target.url);

        if (hideloginpage)
            addParamToUrl(url, URL_PARAM_HIDELOGIN, "T");

        if (hasValue(landingurl))
            addParamToUrl(url, URL_PARAM_LANDINGURL, landingurl);

        if (hasValue(returnUrl))
            addParamToUrl(url, URL_PARAM_RETURNURL, returnUrl);

        addParamToUrl(url, URL_PARAM_PID, partnerId);

        // For APP, the remote company id goes into pacct. For SITE, the company id and site id are
        // sent only when set, and validate keeps both absent when a domain is given.
        if (target == Target.APP)
            addParamToUrl(url, URL_PARAM_PACCT, comp);
        else {
            if (hasValue(nscompanyid))
                addParamToUrl(url, URL_PARAM_COMPANYID, nscompanyid);
            if (hasValue(siteId))
                addParamToUrl(url, URL_PARAM_SITEID, siteId);
        }

        addParamToUrl(url, URL_PARAM_AUTHTOKEN, cypherText);

        return url.toString();
    }

    /**
     * Any null or empty argument throws, which is why each optional parameter is checked with
     * hasValue before this call. Values are URL-encoded, so an '=' in the buffer can only come
     * from an earlier parameter. The first call therefore adds "?" and each later call adds "&".
     */
    private void addParamToUrl(StringBuffer urlin, String param, String value) throws Exception {
        if (urlin == null || urlin.length() == 0 || param == null || param.length() == 0 || value == null || value.length() == 0)
            throw new Exception(String.format("Failed to add parameter [%s] with value [%s] to url [%s]", param, value, urlin == null ? null : urlin.toString()));
        if (urlin.indexOf("?") == -1)
            urlin.append("?");
        if (urlin.indexOf("=") != -1)
            urlin.append("&");

        urlin.append(param).append("=").append(URLEncoder.encode(value));
    }

    //-----------------------------------------------------------------
    //
    // Command line main program -- normally would call constructor directly
    //
    //_________________________________________________________________
    private static void Usage(String msg) {
        if (msg != null && msg.length() > 0)
            System.out.println(msg + "\n\n");

        System.out.println("SSOUrl -rc <remote company id>");
        System.out.println("\t -ru <remote user id> ");
        System.out.println("\t -k <encryption key file>");
        System.out.println("\t -p <partner id>");
        System.out.println("\t -t <\"app\" | \"site\"> - sets the target for SSO - either the application or the web site");
        System.out.println("\t [-d <website domain>]");
        System.out.println("\t [-c <netsuite company id>]");
        System.out.println("\t [-r <return url>]");
        System.out.println("\t [-l <landing url>]");
        System.out.println("\t [-s <site id>]");
        System.out.println("\t [-h ] - hide the login screen by always returning to the url specified by the -r option \nwhen the user would otherwise be sent to a login screen");
    }


    private static final String APPDOMAIN = "system.netsuite.com";
    private static final String APPURL = "/pages/partners/singlesignon.jsp";
    private static final String SITEDOMAIN = "checkout.netsuite.com";
    private static final String SITEURL = "/app/site/backend/sitesso.nl";
    private static final String PROTOCOL = "https";

    /**
     * Query parameter names written into the URL.
     */
    private static final String URL_PARAM_HIDELOGIN = "hideloginpage";
    private static final String URL_PARAM_RETURNURL = "returnurl";
    private static final String URL_PARAM_LANDINGURL = "landingurl";
    private static final String URL_PARAM_SITEID = "n";
    private static final String URL_PARAM_PID = "pid";
    private static final String URL_PARAM_PACCT = "pacct";
    private static final String URL_PARAM_COMPANYID = "c";
    private static final String URL_PARAM_AUTHTOKEN = "a";

    /**
     * Command-line option names, matched without the leading dash.
     */
    private static final String ARG_KEYFILE = "k";
    private static final String ARG_PARTNERID = "p";
    private static final String ARG_TARGET = "t";
    private static final String ARG_DOMAIN = "d";
    private static final String ARG_COMPID = "c";
    private static final String ARG_RETURNURL = "r";
    private static final String ARG_LANDINGURL = "l";
    private static final String ARG_SITE = "s";
    private static final String ARG_ENCRYPT = "e";
    private static final String ARG_HIDELOGIN = "h";
    private static final String ARG_REMOTECOMPID = "rc";
    private static final String ARG_REMOTEUSERID = "ru";

    private static final String TARGET_VAL_SITE = "site";
    private static final String TARGET_VAL_APP = "app";

    /**
     * Stored for an option given with no value, so that case can be told apart from real text.
     */
    private static final String EMPTYARG = "__EMPTYARG__";

    /**
     * Options in FLAGS must appear without a value and options in NONFLAGS must have one;
     * validateAndSetParameters rejects any other name.
     */
    private static final List FLAGS = Arrays.asList(new String[]{ARG_HIDELOGIN, ARG_ENCRYPT});
    private static final List NONFLAGS = Arrays.asList(new String[]{ARG_KEYFILE, ARG_PARTNERID, ARG_TARGET, ARG_DOMAIN, ARG_COMPID, ARG_RETURNURL, ARG_LANDINGURL, ARG_SITE, ARG_REMOTECOMPID, ARG_REMOTEUSERID});
    private static final List TOKENS = Arrays.asList(new String[]{ARG_REMOTECOMPID, ARG_REMOTEUSERID});

    /**
     * Reads the arguments as option/value pairs; an option followed by nothing, or by another
     * dash-prefixed token, gets EMPTYARG. ["-h", "-t", "app"] gives {h=EMPTYARG, t=app}. Returns
     * null as soon as a token in option position lacks a dash. A repeated option keeps its last
     * value, and a value that starts with a dash cannot be passed.
     */
    private static HashMap<String, String> parseCommandLine(String[] arg) {
        HashMap<String, String> commandLineParams = new HashMap<String, String>();

        for (int index = 0; index < arg.length; ) {
            if (!arg[index].startsWith("-"))
                return null;
            String param = arg[index].substring(1), value;
            if (index + 1 >= arg.length || arg[index + 1].startsWith("-")) {
                value = EMPTYARG;
                index++;
            } else {
                value = arg[index + 1];
                index += 2;
            }
            commandLineParams.put(param, value);
        }
        return commandLineParams;
    }

    /**
     * Outcome of command-line checking: the valid flag, plus the message passed to Usage when
     * invalid.
     */
    private static class validationResult {
        String message = null;
        boolean valid = true;

        public validationResult(String msg, boolean valid) {
            this.message = msg;
            this.valid = valid;
        }
    }

    /**
     * Applies parsed options to url and stops at the first problem, returning it as a message
     * instead of throwing. The remote company and user ids are only checked for presence here,
     * since getURL receives them separately.
     */
    private validationResult validateAndSetParameters(SSOUrl url, HashMap<String, String> commandLineParams) {
        if (!hasValue(commandLineParams.get(ARG_REMOTECOMPID)) || !hasValue(commandLineParams.get(ARG_REMOTEUSERID)))
            return new validationResult("The remote company id (\"-" + ARG_REMOTECOMPID + "\") and remote user id (\"-" + ARG_REMOTEUSERID + "\") must be set", false);

        for (String key : commandLineParams.keySet()) {
            // Rejects a value-taking option given without a value, a flag given with one, and any
            // unknown name. HashMap iteration order is unspecified, so when several options are
            // bad, which one is reported can vary.
            if ((EMPTYARG.equals(commandLineParams.get(key)) && NONFLAGS.contains(key))
                    || (!EMPTYARG.equals(commandLineParams.get(key)) && FLAGS.contains(key))
                    || (!FLAGS.contains(key) && !NONFLAGS.contains(key))
                    ) {
                return new validationResult(String.format("Invalid value for parameter \"-%s\"", key), false);
            }
            if (key.equals(ARG_TARGET)) {
                // The whole value must be "site" or "app", in any letter case.
                if (commandLineParams.get(key) == null || !commandLineParams.get(key).toLowerCase().matches(TARGET_VAL_SITE + "|" + TARGET_VAL_APP)) {
                    return new validationResult("Invalid value for -" + ARG_TARGET, false);
                }
                url.setTarget(commandLineParams.get(key).toLowerCase().equals(TARGET_VAL_SITE) ? Target.SITE : Target.APP);
            } else if (key.equals(ARG_KEYFILE))
                url.setEncryptionKeyFileName(commandLineParams.get(key));
            else if (key.equals(ARG_PARTNERID))
                url.setNetSuitePartnerId(commandLineParams.get(key));
            else if (key.equals(ARG_DOMAIN))
                url.setDomain(commandLineParams.get(key));
            else if (key.equals(ARG_COMPID))
                url.setNsCompanyId(commandLineParams.get(key));
            else if (key.equals(ARG_RETURNURL))
                url.setReturnUrl(commandLineParams.get(key));
            else if (key.equals(ARG_LANDINGURL))
                url.setLandingUrl(commandLineParams.get(key));
            else if (key.equals(ARG_SITE))
                url.setSiteId(commandLineParams.get(key));
            else if (key.equals(ARG_ENCRYPT))
                url.setEncrypt(true);
            else if (key.equals(ARG_HIDELOGIN))
                url.setHideloginpage(true);

        }
        // Runs the same cross-field rules that getURL would, turning the exception message into a
        // failed result.
        try {
            url.validate();
        } catch (Exception e) {
            return new validationResult(e.getMessage(), false);
        }
        return new validationResult(null, true);
    }

    /**
     * No arguments, or a list that fails parsing, prints only the usage text.
     */
    public static void main(String[] arg) throws Exception {
        SSOUrl url = new SSOUrl();

        HashMap<String, String> commandLineParams = parseCommandLine(arg);
        if (commandLineParams == null || commandLineParams.size() == 0) {
            Usage(null);
            return;
        }
        validationResult result = url.validateAndSetParameters(url, commandLineParams);

        if (SSOUrl.debug) {
            System.out.println(url);
        }
        if (!result.valid) {
            Usage(result.message);
            return;
        }
        //we've parsed the parameters and done our initial validation, so safe to just generate a URL
        System.out.println(url.getURL(commandLineParams.get(ARG_REMOTECOMPID), commandLineParams.get(ARG_REMOTEUSERID), false));

    }

    /**
     * Lists the configured fields one per line for the debug print; doEncryption is not included.
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("SSOUrl:\n");
        sb.append("\n\tencryptionKeyFileName: ").append(encryptionKeyFileName)
                .append("\n\tpartnerId: ").append(partnerId)
                .append("\n\ttarget: ").append(target)
                .append("\n\tdomain: ").append(domain)
                .append("\n\tnscompanyid: ").append(nscompanyid)
                .append("\n\thideloginpage: ").append(hideloginpage)
                .append("\n\treturnUrl: ").append(returnUrl)
                .append("\n\tlandingurl: ").append(landingurl)
                .append("\n\tsiteId: ").append(siteId);
        sb.append("\n\n\n");
        return sb.toString();
    }

}
