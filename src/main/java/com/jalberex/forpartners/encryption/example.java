/*
 * Demonstrates a round trip from the command line: the first argument's text is encrypted with the
 * private key read from the file named second, then decrypted with the public key from the file
 * named third, and printed. Both key files are then printed through an NLasn1Object built over
 * their bytes. Text is converted with the platform default charset both ways.
 */
package com.jalberex.forpartners.encryption;

public class example {
    public static void main(String[] arg) throws Exception {

        byte[] rawBits = arg[0].getBytes();
        byte[] privKeyBits = Utils.fileNameToByteArray(arg[1]);
        byte[] pubKeyBits = Utils.fileNameToByteArray(arg[2]);

        System.out.print("encrypting {" + arg[0] + "} with private key in file " + arg[1] + "...");

        byte[] encryptedData = NLrsa.privateEncrypt(rawBits, privKeyBits);

        System.out.print("Done.\nNow decrypting the result with public key in file " + arg[2] + "...");
        byte[] decryptedData = NLrsa.publicDecrypt(encryptedData, pubKeyBits);

        System.out.println("Done.\nThe result is {" + new String(decryptedData) + "}");

        System.out.println("\n");
        System.out.println("the bytes making up the private key are:\n" + (new NLasn1Object(privKeyBits)));

        System.out.println("\n\n");

        System.out.println("the bytes making up the public key are:\n" + (new NLasn1Object(pubKeyBits)));

    }
}
