/*
 * Fetches a URL and parses its body into a W3C DOM Document on a background thread. It then hands
 * the result, or null after any exception, to the callback on the main thread.
 */
package com.Obletra.VideoPlayer.service;

import android.os.AsyncTask;

import com.Obletra.VideoPlayer.Logger;
import com.Obletra.VideoPlayer.VideoPlayerControls;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Downloads and parses an XML file. The callback gets the document, or null on any failure.
 */
public class XmlFetchTask extends AsyncTask<Void, Void, Document> {

    private final String url;
    private final ServiceCallback<Document> callback;

    public XmlFetchTask(String url, VideoPlayerControls.ErrorListener errorListener, ServiceCallback<Document> callback) {
        this.url = url;
        this.callback = callback;
    }

    @Override
    protected Document doInBackground(Void... params) {
        HttpURLConnection urlConnection = null;
        try {
            // HttpURLConnection.getInputStream throws for error status codes such as 404, so those
            // end in the catch below and yield null.
            urlConnection = (HttpURLConnection) new URL(url).openConnection();
            InputStream in = urlConnection.getInputStream();
            try {
                return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            } finally {
                // Closes the stream even when parsing throws, before the outer finally
                // disconnects.
                in.close();
            }
        } catch (Exception e) {
            Logger.error("XmlFetchTask", "Could not fetch or parse " + url + ": " + e);
            return null;
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Document document) {
        callback.onServiceEvent(document);
    }
}
