/*
 * Runs a one-shot exchange with a TLS server on a background thread. It loads or creates an RSA
 * key pair in the Android keystore, opens a socket that trusts only the certificate in a raw
 * resource, swaps public keys, sends device details encrypted with the server's RSA key, decrypts
 * the reply with the device key, then sends an AES test message keyed from the fingerprint and the
 * salt the server returns. Every message on the wire is a 4-byte big-endian length followed by
 * that many bytes. Settings passed to postDataPython live in static fields that controlPK,
 * getConnection and loadPemCertificate read later, so concurrent calls overwrite each other's
 * settings.
 */
package com.ralsadex.ntlib;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.crypto.Cipher;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

public class UtilSSL {

    /**
     * When true, debug writes each text to the error log under the tag JSON, including the
     * decrypted server reply and its salt.
     */
    static boolean debug_app = true;
    /**
     * Set by controlPK; private_key and public_key are nulled there before the entry is read, so
     * they stay null if generation or reading fails.
     */
    static KeyStore keyStore;
    static RSAPrivateKey private_key;
    static RSAPublicKey public_key;
    static String alias;

    static Context context;
    /**
     * Raw resource id of the PEM certificate that loadPemCertificate reads to build the only
     * trusted certificate.
     */
    static int certificado_ssl;
    static String ssl_server,app_version;
    static int ssl_port;
    /**
     * When true, controlPK deletes any existing entry under alias so that a fresh key pair is
     * generated.
     */
    static boolean reset_keys=false;

    public static void debug(String _texto)
    {
        if(debug_app)
        {
            Log.e("JSON",_texto);
        }
    }

    /**
     * Copies the arguments into the shared static fields and returns at once, while a new thread
     * runs the whole exchange; failures reach only the log. The fingerprint bytes become a String
     * with the platform default charset, and that one string is both sent in field 1020 and used
     * as the AES password.
     */
    public static void postDataPython(
            Context _context,
            String _ssl_server,
            int _ssl_port,
            String _app_version,
            String _alias,
            int _certificado_ssl,
            byte[] _fingerprint,
            boolean _reset_keys
    )
    {
        certificado_ssl=_certificado_ssl;
        context=_context;
        app_version=_app_version;
        ssl_server=_ssl_server;
        ssl_port=_ssl_port;
        alias=_alias;
        reset_keys=_reset_keys;
        final String fingerprint=new String(_fingerprint);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    //***********************************************************************************************************
                    // Obtiene (o genera) el par de claves RSA del keystore; la clave publica se envia al servidor
                    //***********************************************************************************************************
                    controlPK();
                    // If controlPK returned false, public_key is null here and the
                    // NullPointerException goes to the outer catch, so no connection is made.
                    byte[] pub=public_key.getEncoded();

                    // Exceptions thrown while opening the socket are caught by this try's own
                    // catch clauses, and the socket is closed on every exit path.
                    try (Socket s=getConnection(
                                ssl_server,
                                ssl_port
                        )) {
                        DataOutputStream on=new DataOutputStream(s.getOutputStream());
                        DataInputStream in=new DataInputStream(s.getInputStream());

                        //***********************************************************************************************************
                        // ponemos en un JSON la informacion minima necesaria a dar en el primer mensaje
                        //***********************************************************************************************************
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                        String marca = Build.MANUFACTURER;
                        String model = Build.MODEL;
                        String version = Build.VERSION.RELEASE;

                        // The JSON is later encrypted as a single RSA block, so its size is
                        // limited by the server key.
                        JSONObject j=new JSONObject();
                        j.put("1000",context.getResources().getString(R.string.app_name));
                        j.put("1010",app_version);
                        j.put("1020",fingerprint);
                        j.put("1030",sdf.format(new Date()));
                        j.put("1040",marca);
                        j.put("1050",model);
                        j.put("1060",version);
                        // Only the length is logged. With OAEP-SHA1, a 2048-bit server key takes
                        // at most 256-2*20-2 = 214 bytes, and a longer JSON makes doFinal throw.
                        debug(""+j.toString().length());

                        //***********************************************************************************************************
                        // enviamos la clave publica al servidor
                        //***********************************************************************************************************
                        sendMsg(on,pub);

                        //***********************************************************************************************************
                        // obtenemos la clave publica a ser usada por el servidor para la encriptacion de mensajes
                        //***********************************************************************************************************
                        String pub_key=new String(readMsg(in));
                        // The server key arrives as PEM text; encryptRSA strips the header and
                        // footer lines itself.
                        debug("Clave Publica\n"+pub_key);

                        //***********************************************************************************************************
                        // enviamos el JSON encriptado usando RSA
                        //***********************************************************************************************************
                        byte[] msg=encryptRSA(pub_key,j.toString().getBytes());
                        // The bytes sent are the Base64 text of the ciphertext, not the raw RSA
                        // block.
                        sendMsg(on,msg);

                        byte[] enc_msg=readMsg(in);
                        // The reply must be Base64 of a raw RSA block made for this device's
                        // public key.
                        String msg_server=decryptRSA(private_key,enc_msg);
                        debug("Respuesta Server: "+msg_server);

                        // getString throws if 1000, 1020 or 9999 is missing; the inner catch then
                        // logs it and the AES step is skipped.
                        JSONObject j2=new JSONObject(msg_server);
                        debug("Respuesta Server: "+j2.getString("1000"));
                        debug("Respuesta Server: "+j2.getString("1020"));
                        debug("Respuesta Server: "+j2.getString("9999"));

                        String salt=j2.getString("9999");

                        //***********************************************************************************************************
                        // enviamos una prueba encriptada por AES con la clave derivada del fingerprint y la sal del servidor
                        //***********************************************************************************************************
                        AesCbcWithIntegrity.SecretKeys k= AesCbcWithIntegrity.generateKeyFromPassword(fingerprint,salt);
                        // The ciphertext object's string form is framed like the other messages.
                        // No reply is read after it.
                        AesCbcWithIntegrity.CipherTextIvMac enc=AesCbcWithIntegrity.encrypt("PRUEBA UNO".getBytes(),k);
                        sendMsg(on,enc.toString().getBytes());

                        in.close();
                        on.close();
                    }
                    catch(IOException e)
                    {
                        debug("Exception: "+e.toString());
                    }
                    catch(Exception e)
                    {
                        debug("Exception: "+e.toString());
                    }
                }
                catch(Exception e)
                {
                    // Only failures from controlPK or getEncoded reach here, since the inner
                    // catches handle everything from connecting onward.
                    e.printStackTrace();
                }

            }
        });
        thread.start();

    }


    /**
     * Returns true only when both keys were read into the static fields. A failure while
     * generating or reading is logged and gives false with both keys null. A failure while loading
     * the keystore is swallowed silently and leaves the keys as a previous call set them.
     */
    public static boolean controlPK() {
        //*******************************************************************************************
        // Inicia el Keystore de Android
        //*******************************************************************************************
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            // AndroidKeyStore must be loaded, with no stream, before any alias query.
            keyStore.load(null);
            if (reset_keys) {
                if (keyStore.containsAlias(alias)) {
                    keyStore.deleteEntry(alias);
                }
            }

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            private_key = null;
            public_key = null;

            try {
                if (!keyStore.containsAlias(alias)) {
                    // Only the generated certificate's validity uses end, which is 100 years from
                    // now.
                    end.add(Calendar.YEAR, 100);
                    // The self-signed certificate (subject CN=test, serial 1) exists so that the
                    // public key can be read back from the entry below.
                    KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                            .setAlias(alias)
                            .setKeyType("RSA")
                            .setKeySize(2048)
                            .setSubject(new X500Principal("CN=test"))
                            .setSerialNumber(BigInteger.ONE)
                            .setStartDate(start.getTime())
                            .setEndDate(end.getTime())
                            .build();
                    KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                    gen.initialize(spec);
                    gen.generateKeyPair();
                    debug("controlPK: nuevo alias " + alias);
                }

                // If the alias holds a different entry type, this cast throws; the inner catch
                // logs it and the method returns false.
                KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
                private_key = (RSAPrivateKey) privateKeyEntry.getPrivateKey();
                public_key = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
                return true;
            } catch (Exception e) {
                debug("controlPK: " + Log.getStackTraceString(e));
            }
        }
        catch(Exception e)
        {

        }
        return false;
    }


    /**
     * Frames a message: for example, 3 bytes go out as 00 00 00 03 followed by the 3 bytes.
     */
    public static void sendMsg(DataOutputStream on,byte[] msg) throws IOException{
        on.writeInt(msg.length);
        on.write(msg);
    }

    /**
     * Reads one frame written by sendMsg. A zero length returns an empty array, and a negative
     * length is rejected. Reading uses a buffer of at most 8192 bytes, so a large claimed length
     * is not allocated up front: 20000 bytes arrive in reads of up to 8192, 8192 and 3616. An end
     * of stream before all bytes arrive throws EOFException.
     */
    public static byte[] readMsg(DataInputStream in) throws IOException {
        int len=in.readInt();
        if (len < 0) {
            throw new IOException("Invalid message length: " + len);
        }
        byte[] chunk = new byte[Math.min(len, 8192)];
        ByteArrayOutputStream msg = new ByteArrayOutputStream(chunk.length);
        int remaining = len;
        while (remaining > 0) {
            int n = in.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            msg.write(chunk, 0, n);
            remaining -= n;
        }
        return msg.toByteArray();
    }

    /**
     * Base64.DEFAULT decoding skips the newlines left after the PEM markers are removed. The key
     * must be an X.509 SubjectPublicKeyInfo, and the BC provider must be available. The result is
     * Base64 text with line breaks.
     */
    public static byte[] encryptRSA(String pub_key, byte[] message) throws Exception{
        pub_key=pub_key.replace("-----BEGIN PUBLIC KEY-----","");
        pub_key=pub_key.replace("-----END PUBLIC KEY-----","");
        byte[] keyBytes=Base64.decode(pub_key,Base64.DEFAULT);
        X509EncodedKeySpec spec=new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey key = keyFactory.generatePublic(spec);

        // Encrypt the message using OAEP padding
        Cipher cipher = Cipher.getInstance("RSA/NONE/OAEPWithSHA1AndMGF1Padding", "BC");
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return Base64.encode(cipher.doFinal(message), Base64.DEFAULT);
    }

    /**
     * Decodes the Base64 frame, then decrypts without padding. The output is always the modulus
     * length, for example 256 bytes for this 2048-bit key, so a shorter plaintext comes back with
     * leading zero bytes. trim drops those along with any characters at or below space at either
     * end.
     */
    public static String decryptRSA(RSAPrivateKey private_key, byte[] enctypted_message) throws Exception{
        byte[] em=Base64.decode(enctypted_message,Base64.DEFAULT);
        // Decrypt the message
        Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding", "AndroidOpenSSL");
        cipher.init(Cipher.DECRYPT_MODE, private_key);
        byte[] text = cipher.doFinal(em);
        return new String(text).trim();
    }

    /**
     * Builds a TLS context whose only trust anchor is the resource certificate, with no client
     * key. createSocket connects at once, and the handshake runs on the first read or write. Every
     * failure is rethrown as IOException.
     */
    private static Socket getConnection(String ip,int port) throws IOException {
        Socket socket = null;
        try {
            KeyStore clientKeyStore = loadPEMTrustStore();

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            tmf.init(clientKeyStore);

            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmf.getTrustManagers(), null);

            SSLSocketFactory sslFactory = sc.getSocketFactory();
            socket = (SSLSocket) sslFactory.createSocket(ip, port);
        }
        catch (GeneralSecurityException e) {
            throw new IOException("Could not connect to SSL Server", e);
        }
        catch (Exception e)
        {
            throw new IOException("Could not connect to SSL Server", e);
        }
        return (socket);
    }


    /**
     * Parses the DER bytes as one X.509 certificate and stores it in an empty in-memory trust
     * store of the default type, using its subject name as the alias.
     */
    private static KeyStore loadPEMTrustStore() throws Exception {
        byte[] der = loadPemCertificate();
        ByteArrayInputStream derInputStream = new ByteArrayInputStream(der);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        X509Certificate cert = (X509Certificate) certificateFactory.generateCertificate(derInputStream);
        String alias = cert.getSubjectX500Principal().getName();
        KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
        trustStore.load(null);
        trustStore.setCertificateEntry(alias, cert);
        return trustStore;
    }

    /**
     * Lines starting with -- (the BEGIN and END markers) are dropped, and the remaining lines are
     * joined and Base64-decoded into DER. The reader is closed in finally; if opening the resource
     * throws, br is still null and nothing is closed.
     */
    static byte[] loadPemCertificate() throws IOException {
        BufferedReader br = null;
        try {
            InputStream is = context.getResources().openRawResource(certificado_ssl);
            br = new BufferedReader(new InputStreamReader(is));
            StringBuilder buf = new StringBuilder();
            String line = br.readLine();
            while (line != null) {
                if (!line.startsWith("--")) {
                    buf.append(line);
                }
                line = br.readLine();
            }
            byte[] der = Base64.decode(buf.toString(),Base64.DEFAULT);
            return (der);
        }
        finally {
            if (br != null) {
                br.close();
            }
        }
    }

}
