package com.jalberex.forpartners.encryption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import org.junit.rules.TemporaryFolder;

/**
 * Test helper: a generated 1024-bit RSA key pair written to temp files as PKCS#8 private and
 * X.509 public DER; a way to run a program's main and read what it prints; and a check that a
 * call throws a given message.
 */
public class TestSupport {
    public final KeyPair pair;
    public final String privFile;
    public final String pubFile;

    public TestSupport(TemporaryFolder folder) throws Exception {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(1024);
        pair = gen.generateKeyPair();
        privFile = write(folder, pair.getPrivate().getEncoded());
        pubFile = write(folder, pair.getPublic().getEncoded());
    }

    public static String write(TemporaryFolder folder, byte[] bytes) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        return file.getPath();
    }

    public static String run(Class<?> program, String... args) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            program.getMethod("main", String[].class).invoke(null, (Object) args);
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    public interface Call {
        Object call() throws Exception;
    }

    public static void assertRefused(String message, Call call) {
        try {
            call.call();
            fail("expected: " + message);
        } catch (Exception e) {
            assertEquals(message, e.getMessage());
        }
    }
}
