/*
 * Runs one Apache HttpClient request on a new thread and reports the outcome to an
 * HttpResponseListener. executeAsync starts a RequestTask, which uses executeSecure for https URLs
 * and executeRequest otherwise. The task reads the whole body as text and calls onHttpResponse
 * with the status code and that text. Network failures go to onNetworkError, and onHttpResponse is
 * still called afterwards.
 */
package com.dralelix.sdk.core;

import com.dralelix.sdk.util.Logger;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;

import java.io.IOException;
import java.io.InputStreamReader;

public class RemoteRequest
{
    private HttpUriRequest request = null;
    String url = null;
    HttpResponseListener listener = null;

    private static class RequestTask implements Runnable
    {
        private final RemoteRequest remoteRequest;

        RequestTask(RemoteRequest remoteRequest)
        {
            this.remoteRequest = remoteRequest;
        }

        public void run()
        {
            int responseCode = 0;
            String buffer = "";
            InputStreamReader isr;

            HttpResponse response = null;

            try
            {
                // A URL with the https scheme takes the secure path.
                if(remoteRequest.url.startsWith("https:"))
                {
                    response = remoteRequest.executeSecure();
                }
                else
                {
                    response = remoteRequest.executeRequest();
                }
            }
            catch(IOException e)
            {
                // After this, response stays null and the task still calls onHttpResponse(0, "").
                remoteRequest.listener.onNetworkError(e.getLocalizedMessage());
            }

            if(response != null)
            {
                responseCode = response.getStatusLine().getStatusCode();
                try
                {
                    // A reply without a body (204, a HEAD request) has no entity.
                    if(response.getEntity() != null)
                    {
                        // Decoded with the platform default charset, one char at a time, into a
                        // String.
                        isr = new InputStreamReader(response.getEntity().getContent());
                        int c;
                        while((c = isr.read()) != -1)
                        {
                            buffer += (char) c;
                        }
                    }
                    // An empty or missing body is replaced by the status line's reason phrase.
                    if(buffer.length() == 0)
                    {
                        buffer = response.getStatusLine().getReasonPhrase();
                    }
                }
                catch(IOException e)
                {
                    // A read failure is reported, then onHttpResponse still gets the status code
                    // and whatever text was read before the failure.
                    e.printStackTrace();
                    remoteRequest.listener.onNetworkError(e.getLocalizedMessage());
                }

            }

            try
            {
                remoteRequest.listener.onHttpResponse(responseCode, buffer);
            }
            catch(Exception e)
            {
                // An exception thrown by the listener's own onHttpResponse is passed to
                // onNetworkError.
                remoteRequest.listener.onNetworkError(e.getLocalizedMessage());
            }
        }
    }

    public RemoteRequest(HttpUriRequest request, HttpResponseListener listener)
    {
        this.request = request;
        // Fixed at construction; its scheme decides the secure or plain path in RequestTask.
        this.url = request.getURI().toString();
        this.listener = listener;
        Logger.debug("RemoteRequest", "Creating RemoteRequest for url: " + this.url);
    }

    final HttpResponse executeRequest() throws IOException
    {
        HttpClient hc = new DefaultHttpClient();
        return hc.execute(request);
    }

    final HttpResponse executeSecure() throws IOException
    {
        HttpClient hc = new DefaultHttpClient();
        // Registers https on port 443 with the default SSL socket factory and browser-compatible
        // host name checking, then builds a client on a single-connection manager that reuses the
        // first client's parameters.
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
        schemeRegistry.register(new Scheme("https", socketFactory, 443));
        SingleClientConnManager mgr = new SingleClientConnManager(hc.getParams(), schemeRegistry);
        HttpClient httpClient = new DefaultHttpClient(mgr, hc.getParams());

        return httpClient.execute(request);
    }

    public void executeAsync()
    {
        // Without a listener nothing is run, since every outcome is reported through it.
        if(listener == null)
        {
            return;
        }
        new Thread(new RequestTask(this)).start();
    }
}
