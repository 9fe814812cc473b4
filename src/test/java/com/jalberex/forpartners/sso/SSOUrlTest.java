package com.jalberex.forpartners.sso;

import static com.jalberex.forpartners.encryption.TestSupport.assertRefused;
import static com.jalberex.forpartners.encryption.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HexFormat;
import javax.crypto.Cipher;

import com.jalberex.forpartners.encryption.TestSupport;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SSOUrlTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static TestSupport keys;

    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = new TestSupport(folder);
    }

    private static final String USAGE = "SSOUrl -rc <remote company id>";

    private String sso(String... args) throws Exception {
        String[] all = new String[args.length + 6];
        System.arraycopy(new String[]{"-k", keys.privFile, "-p", "42", "-rc", "123"}, 0, all, 0, 6);
        System.arraycopy(args, 0, all, 6, args.length);
        return run(SSOUrl.class, all);
    }

    @Test
    public void appUrlCarriesATokenThePublicKeyOpens() throws Exception {
        long before = System.currentTimeMillis();
        String url = sso("-ru", "jdoe", "-t", "app").trim();

        String prefix = "https://system.netsuite.com/pages/partners/singlesignon.jsp?pid=42&pacct=123&a=";
        assertTrue(url, url.startsWith(prefix) && url.substring(prefix.length()).matches("[0-9A-F]{256}"));

        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, keys.pair.getPublic());
        String[] token = new String(rsa.doFinal(HexFormat.of().parseHex(url.substring(prefix.length())))).split(" ");
        assertEquals("123", token[0]);
        assertEquals("jdoe", token[1]);
        long time = Long.parseLong(token[2]);
        assertTrue(before <= time && time <= System.currentTimeMillis());
    }

    @Test
    public void brokenRulePrintsItsMessageBeforeTheUsage() throws Exception {
        String out = sso("-ru", "jdoe", "-t", "app", "-d", "shop.example.com");

        assertTrue(out, out.startsWith("The current target is \"app\", yet a domain has been specifieid."));
        assertTrue(out, out.contains(USAGE));
    }

    @Test
    public void optionParsing() throws Exception {
        assertTrue(sso("-ru", "jdoe", "-t", "app", "-x", "1").startsWith("Invalid value for parameter \"-x\""));
        assertTrue(sso("-ru", "jdoe", "-t", "app", "-l").startsWith("Invalid value for parameter \"-l\""));
        assertTrue(sso("-ru", "jdoe", "-t", "app", "-h", "1").startsWith("Invalid value for parameter \"-h\""));
        assertTrue(sso("-ru", "jdoe", "-t", "web").startsWith("Invalid value for -t"));
        assertTrue(sso("-t", "app").startsWith("The remote company id (\"-rc\") and remote user id (\"-ru\") must be set"));
        assertTrue(run(SSOUrl.class, "-t", "app", "extra").startsWith(USAGE));

        SSOUrl url = new SSOUrl();
        url.setEncryptionKeyFileName(keys.privFile);
        url.setNetSuitePartnerId("42");
        url.setTarget(SSOUrl.Target.APP);
        assertRefused("Authentication sub-token contains space character (reserved as sub-token delimiter).", () -> url.getURL("1 2", "jdoe"));
    }

    @Test
    public void validateRules() throws Exception {
        SSOUrl url = new SSOUrl();
        assertRefused("The following properties must be set:\n\tencryption key\n\tpartner id\n\ttarget", () -> url.getURL("1", "u"));

        url.setEncryptionKeyFileName(keys.privFile);
        url.setNetSuitePartnerId("42");
        url.setTarget(SSOUrl.Target.APP);
        url.setSiteId("3");
        assertRefused("When the target is \"app\", domain, site id and NetSuite company id should not be specified", () -> url.getURL("1", "u"));

        url.setTarget(SSOUrl.Target.SITE);
        url.setSiteId(null);
        assertRefused("The NetSuite company id must be set when a domain is not set and \"site\" is the target", () -> url.getURL("1", "u"));

        url.setDomain("shop.example.com");
        url.setNsCompanyId("99");
        assertRefused("When the domain is specified, neither the site id nor the nesuite company id can be specified", () -> url.getURL("1", "u"));

        url.setHideloginpage(true);
        assertRefused("When \"hideloginpage\" is specified, a return url must also be present", () -> url.getURL("1", "u"));

        url.setReturnUrl("http://partner.example.com/");
        url.setNsCompanyId(null);
        assertTrue(url.getURL("1", "u").startsWith("https://shop.example.com/app/site/backend/sitesso.nl?hideloginpage=T&returnurl="));
    }
}
