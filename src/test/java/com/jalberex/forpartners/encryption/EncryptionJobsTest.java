package com.jalberex.forpartners.encryption;

import static com.jalberex.forpartners.encryption.TestSupport.assertRefused;
import static com.jalberex.forpartners.encryption.TestSupport.run;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.interfaces.RSAPrivateCrtKey;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptionJobsTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    private static TestSupport keys;
    private static RSAPrivateCrtKey priv;

    @BeforeClass
    public static void makeKeys() throws Exception {
        keys = new TestSupport(folder);
        priv = (RSAPrivateCrtKey) keys.pair.getPrivate();
    }

    @Test
    public void derToPemAndBackGivesTheSameBytes() throws Exception {
        String pem = folder.newFile().getPath();
        String der = folder.newFile().getPath();

        run(Der2Pem.class, keys.privFile, pem, "PRIVATE KEY");
        String text = new String(Files.readAllBytes(Paths.get(pem)));
        assertTrue(text, text.startsWith("-----BEGIN PRIVATE KEY-----\n"));
        assertTrue(text, text.endsWith("\n-----END PRIVATE KEY-----\n"));

        run(Pem2Der.class, pem, der);
        assertArrayEquals(keys.pair.getPrivate().getEncoded(), Files.readAllBytes(Paths.get(der)));
    }

    @Test
    public void asn1ParseNamesThePublicKeyStructure() throws Exception {
        String dump = run(NLasn1Parse.class, keys.pubFile);

        assertTrue(dump, dump.startsWith("SEQUENCE"));
        assertTrue(dump, dump.contains("BIT STRING"));
        assertTrue(dump, dump.contains("iso(1) member-body(2) US(840) rsadsi(113549) pkcs(1) 1 1"));

        // the same key in PKCS#1 form: the BIT STRING's contents after its unused bits octet
        byte[] bits = new NLasn1Object(Utils.fileNameToByteArray(keys.pubFile)).componentAt(1).getContents();
        String rsaDump = run(NLasn1Parse.class, TestSupport.write(folder, Arrays.copyOfRange(bits, 1, bits.length)));
        assertTrue(rsaDump, rsaDump.startsWith("SEQUENCE") && rsaDump.split("INTEGER").length == 3);

        // a high-form tag number is built from 7-bit groups: 81 00 is 128
        assertEquals(BigInteger.valueOf(128), new NLasn1Object(new byte[]{0x5f, (byte) 0x81, 0x00, 0x00}).getTag().value());
    }

    @Test
    public void keyParsePrintsModulusAndExponent() throws Exception {
        String[] fromPrivate = run(KeyParse.class, keys.privFile).split("\n");
        assertEquals(priv.getModulus(), new BigInteger(fromPrivate[1], 16));
        assertEquals(priv.getPrivateExponent(), new BigInteger(fromPrivate[4], 16));

        String[] fromPublic = run(KeyParse.class, keys.pubFile).split("\n");
        assertEquals(priv.getModulus(), new BigInteger(fromPublic[1], 16));
        assertEquals(priv.getPublicExponent(), new BigInteger(fromPublic[4], 16));
    }

    @Test
    public void priv2PubWritesModulusAndPublicExponent() throws Exception {
        String pub = folder.newFile().getPath();
        run(Priv2Pub.class, keys.privFile, pub);

        NLasn1Object key = new NLasn1Object(Utils.fileNameToByteArray(pub));
        assertEquals(priv.getModulus(), new BigInteger(key.componentAt(0).getContents()));
        assertEquals(priv.getPublicExponent(), new BigInteger(key.componentAt(1).getContents()));
    }

    @Test
    public void exampleGivesTheTextBack() throws Exception {
        // a text whose encrypted block has its top bit set
        String text = "text";
        while (NLrsa.privateEncrypt(text.getBytes(), keys.privFile)[0] >= 0)
            text += "!";

        assertTrue(run(example.class, text, keys.privFile, keys.pubFile).contains("The result is {" + text + "}"));
    }

    @Test
    public void publicEncryptThenPrivateDecryptGivesTheDataBack() throws Exception {
        byte[] data = "some data".getBytes();
        byte[] encrypted;
        // the padding is random: repeat until a block with its top bit set has been checked
        do {
            encrypted = NLrsa.publicEncrypt(data, keys.pubFile);
            assertEquals(128, encrypted.length);
            assertArrayEquals(data, NLrsa.privateDecrypt(encrypted, keys.privFile));
        } while (encrypted[0] >= 0);
    }

    @Test
    public void paddingErrors() throws Exception {
        assertRefused("data too large for single block encryption", () -> NLrsa.privateEncrypt(new byte[118], keys.privFile));
        assertRefused("data too large for single block encryption", () -> NLrsa.publicEncrypt(new byte[118], keys.pubFile));
        NLrsa.privateEncrypt(new byte[117], keys.privFile);

        byte[] encrypted = NLrsa.privateEncrypt("data".getBytes(), keys.privFile);
        String otherPub = new TestSupport(folder).pubFile;
        assertRefused("incorrect encrypted block", () -> NLrsa.publicDecrypt(encrypted, otherPub));
    }

    @Test
    public void contentLengthShortAndLongForm() throws Exception {
        assertArrayEquals(new byte[]{0x00}, Utils.makeAsn1ContentLengthBytes(0));
        assertArrayEquals(new byte[]{0x7f}, Utils.makeAsn1ContentLengthBytes(127));
        assertArrayEquals(new byte[]{(byte) 0x81, (byte) 0x80}, Utils.makeAsn1ContentLengthBytes(128));
        assertArrayEquals(new byte[]{(byte) 0x82, 0x01, 0x2c}, Utils.makeAsn1ContentLengthBytes(300));
    }
}
