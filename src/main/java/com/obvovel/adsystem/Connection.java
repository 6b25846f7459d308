package com.obvovel.adsystem;

import android.support.annotation.CheckResult;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The ad server's addresses and the secret that signs requests and answers: the Content-Hash header
 * carries the HMAC-SHA256 of the body, in hex.
 */
@Keep
public class Connection
{
    private static final int TIMEOUT_MS = 15000;
    @NonNull private static final Charset UTF8 = Charset.forName("UTF-8");

    @NonNull private final String[] addresses;
    @NonNull private final String sharedSecret;

    @Keep
    public Connection(@NonNull String[] addresses, @NonNull String sharedSecret) {
        this.addresses = addresses;
        this.sharedSecret = sharedSecret;
    }

    @Keep @NonNull
    public Request Request(@NonNull Request.Data data) { return new Request(data, this); }

    /**
     * A POST of the body to the address at index, or null past the last address. An address that cannot be
     * reached now fails again when the request reads the answer, where the request's failover handles it.
     */
    @Nullable
    HttpURLConnection BuildUrlConnection(@NonNull String request, int index) throws IOException {
        if (index < 0 || index >= addresses.length)
            return null;
        byte[] body = request.getBytes(UTF8);
        HttpURLConnection connection = Open(index, body);
        try {
            OutputStream output = connection.getOutputStream();
            output.write(body);
            output.close();
        } catch (IOException unreachable) {
            connection = Open(index, body);
        }
        return connection;
    }

    @CheckResult @Nullable
    String Validate(@NonNull Pair<String, String> response) {
        return Sign(response.first).equalsIgnoreCase(response.second) ? response.first : null;
    }

    @NonNull
    private HttpURLConnection Open(int index, @NonNull byte[] body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(addresses[index].trim()).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Content-Hash", Sign(new String(body, UTF8)));
        return connection;
    }

    @NonNull
    private String Sign(@Nullable String body) {
        if (body == null)
            return "";
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(sharedSecret.getBytes(UTF8), "HmacSHA256"));
            return Utils.AsHex(mac.doFinal(body.getBytes(UTF8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
