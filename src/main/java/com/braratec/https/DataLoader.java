package com.braratec.https;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

import java.io.IOException;
import java.util.List;

/**
 * Posts form fields to the API with Apache HttpClient.
 */
public class DataLoader {

    /**
     * Sends the pairs form-encoded in UTF-8 and returns the server's reply as it came.
     */
    public HttpResponse secureLoadData(String url, List<NameValuePair> nameValuePairs) throws IOException {
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("Accept", "application/json");
        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
        return httpClient.execute(httpPost);
    }
}
