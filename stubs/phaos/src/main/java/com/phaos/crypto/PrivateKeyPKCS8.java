// Stand-in for the com.phaos SSL toolkit, working over JSSE and java.security.
package com.phaos.crypto;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * A private key in PKCS#8 form: plain PrivateKeyInfo, or EncryptedPrivateKeyInfo when there is a
 * passphrase. Keys are written with PBES2 (PBKDF2 with HMAC-SHA256, AES-256-CBC); any scheme the
 * JDK knows is read.
 */
public class PrivateKeyPKCS8
{
    private static final String PBE_ALGORITHM = "PBEWithHmacSHA256AndAES_256";

    private static final int ITERATIONS = 10000;

    private final String _passphrase;

    private final PrivateKey _key;

    public PrivateKeyPKCS8(String passphrase, PrivateKey key)
    {
        _passphrase = passphrase;
        _key = key;
    }

    /**
     * Reads an encrypted key; data that is not an EncryptedPrivateKeyInfo is read as a plain one.
     */
    public PrivateKeyPKCS8(String passphrase, InputStream in) throws IOException
    {
        _passphrase = passphrase;
        _key = read(passphrase, in.readAllBytes());
    }

    public PrivateKeyPKCS8(InputStream in) throws IOException
    {
        this(null, in);
    }

    public PrivateKey getKey()
    {
        return _key;
    }

    public void output(OutputStream out) throws IOException
    {
        if (_passphrase == null)
        {
            out.write(_key.getEncoded());
            return;
        }
        try
        {
            SecureRandom random = new SecureRandom();
            byte[] salt = new byte[16];
            byte[] iv = new byte[16];
            random.nextBytes(salt);
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(PBE_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey(PBE_ALGORITHM, _passphrase),
                    new PBEParameterSpec(salt, ITERATIONS, new IvParameterSpec(iv)));
            byte[] data = cipher.doFinal(_key.getEncoded());
            // EncryptedPrivateKeyInfo takes its algorithm name from the parameters, and only the
            // generic "PBES2" name has an object identifier.
            AlgorithmParameters params = AlgorithmParameters.getInstance("PBES2");
            params.init(cipher.getParameters().getEncoded());
            out.write(new EncryptedPrivateKeyInfo(params, data).getEncoded());
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("cannot encrypt private key: " + e.getMessage(), e);
        }
    }

    private static PrivateKey read(String passphrase, byte[] der) throws IOException
    {
        if (passphrase != null)
        {
            EncryptedPrivateKeyInfo info = null;
            try
            {
                info = new EncryptedPrivateKeyInfo(der);
            }
            catch (IOException e)
            {
                // not encrypted
            }
            if (info != null)
            {
                der = decrypt(info, passphrase);
            }
        }
        try
        {
            return new RSAPrivateKey(der);
        }
        catch (IOException e)
        {
            return new DSAPrivateKey(der);
        }
    }

    private static byte[] decrypt(EncryptedPrivateKeyInfo info, String passphrase) throws IOException
    {
        try
        {
            // For PBES2 the JDK gives the full scheme name (such as PBEWithHmacSHA256AndAES_256)
            // only as the string form of the parameters.
            String algorithm = info.getAlgName().equals("PBES2") ? info.getAlgParameters().toString() : info.getAlgName();
            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.DECRYPT_MODE, secretKey(algorithm, passphrase), info.getAlgParameters());
            return info.getKeySpec(cipher).getEncoded();
        }
        catch (GeneralSecurityException e)
        {
            throw new IOException("cannot decrypt private key: " + e.getMessage(), e);
        }
    }

    private static SecretKey secretKey(String algorithm, String passphrase) throws GeneralSecurityException
    {
        return SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(passphrase.toCharArray()));
    }
}
