/*
 * Runs one HTTP request off the main thread and hands the outcome back to a listener. The
 * parameters given to execute become URL-encoded query pairs. doInBackground sends them in the URL
 * for GET, as the request body for POST, and not at all for PING, which is sent as HEAD. Each
 * outcome, including I/O failures and non-2xx statuses, is packed into a Result. onPostExecute
 * then calls one of the listener's methods on the main thread, if a listener is set.
 */
package se.bramelix.myheatpump.network;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class AsyncHttpRequest extends AsyncTask<Pair, Void, AsyncHttpRequest.Result> {
  private static String TAG = AsyncHttpRequest.class.getSimpleName();
  private String url;
  /**
   * Chooses both the HTTP verb and where the parameters go.
   */
  private Method method;
  private Listener listener;

  public enum Method {
    GET,
    POST,
    /**
     * PING is sent as HEAD, so only the status is checked and no parameters are sent.
     */
    PING
  }



  public interface Listener {
    void onSuccess(String response);
    void onError(int statusCode, Exception exception);
  }

  public AsyncHttpRequest(String url, Method method) {
    this.url = url;
    this.method = method;
  }

  public AsyncHttpRequest setListener(Listener listener) {
    this.listener = listener;
    return this;
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
  }

  @Override
  protected void onPostExecute(Result result) {
    // Without a listener the result is dropped. A Result with an error goes to onError even when a
    // status was received, e.g. a 404 reaches onError(404, ...).
    if(listener != null) {
      if(result.hasError())
        listener.onError(result.getResponseCode(), result.getError());
      else
        listener.onSuccess(result.getResponseText());
    }
    super.onPostExecute(result);
  }

  @Override
  protected final Result doInBackground(Pair... params) {
    boolean hasParams = params.length > 0;

    // Each pair's first and second are turned into strings and appended as query parameters, e.g.
    // ("mode","1") and ("t","a b") give the query mode=1&t=a%20b.
    Uri.Builder uriBuilder = Uri.parse(url).buildUpon();
    for (Pair p : params) {
      uriBuilder.appendQueryParameter(p.first.toString(), p.second.toString());
    }

    final Uri uri = uriBuilder.build();

    HttpURLConnection conn = null;
    final Result.Builder builder = new Result.Builder();

    try {
      final URL url;
      switch (method) {
        case GET:
          url = new URL(uri.toString());
          break;
        default:
          // For POST and PING the URL is rebuilt from the scheme, host and encoded path only, so
          // the query built above is left out of it. POST sends that query as the body instead.
          url = new URL(uri.getScheme() + "://" + uri.getHost() + uri.getEncodedPath());
          break;
      }

      Log.d(TAG, "Opening up connection to: " + url);
      conn = (HttpURLConnection) url.openConnection();

      conn.setDoInput(true);

      switch (method) {
        case PING:
          conn.setRequestMethod("HEAD");
          break;
        default:
          conn.setRequestMethod(method.toString());
      }

      // The body is written and its streams closed before connect() and getResponseCode(), so the
      // request is complete before the response is read. A POST with no parameters sends no body.
      if(hasParams && method == Method.POST) {
        conn.setDoOutput(true);
        OutputStream os = null;
        BufferedWriter writer = null;
        try {
          os = conn.getOutputStream();
          writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));

          writer.write(uri.getEncodedQuery());
        } finally {
          if(writer != null) {
            writer.flush();
            writer.close();
          }
          if(os != null)
            os.close();
        }
      }

      conn.connect();

      int responseCode = conn.getResponseCode();
      String responseMessage = conn.getResponseMessage();
      // Code and message are stored before the status check, so a failing status still reports its
      // code in the Result.
      builder.setResponseCode(responseCode);
      builder.setResponseMessage(responseMessage);

      // Only 200 to 299 count as success. Any other code becomes an IOException, which the catch
      // below turns into the Result's error, and the body is not read.
      if(responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE)
        throw new IOException("Response code: " + responseCode + " - " + responseMessage);

      InputStream is = null;
      BufferedReader reader = null;
      String line;

      try {
        is = conn.getInputStream();
        // Read response
        reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder textBuilder = new StringBuilder();
        // readLine strips line breaks, so a multi-line body arrives joined into one string.
        while ((line = reader.readLine()) != null) {
          textBuilder.append(line);
        }

        builder.setResponseText(textBuilder.toString());
      } finally {
        if (reader != null)
          reader.close();

        if (is != null)
          is.close();
      }
    } catch (IOException e) {
      // Only IOException is caught. The Result then keeps whatever was set before the failure,
      // e.g. code -1 if no status was ever received.
      builder.setError(e);
    } finally {
      if(conn != null)
        conn.disconnect();
    }

    return builder.build();
  }

  /**
   * Immutable outcome of one request; its fields are set only through Builder.
   */
  public static class Result {
    private int responseCode;
    private String responseMessage;
    private String responseText;
    private Exception error;

    private Result(final int responseCode, final String responseMessage, final String responseText, final Exception error) {
      this.responseCode = responseCode;
      this.responseMessage = responseMessage;
      this.responseText = responseText;
      this.error = error;
    }

    public int getResponseCode() {
      return responseCode;
    }

    public String getResponseMessage() { return responseMessage; }

    public String getResponseText() {
      return responseText;
    }

    public Exception getError() { return  error; }

    public boolean hasError() { return error != null; }

    private static class Builder {
      /**
       * These defaults show which steps never happened. error stays null on success, which is what
       * hasError tests.
       */
      private int responseCode = -1;
      private String responseMessage = "";
      private String responseText = "";
      private Exception error = null;

      public Builder setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
      }

      public Builder setResponseMessage(String responseMessage) {
        this.responseMessage = responseMessage;
        return this;
      }

      public Builder setResponseText(String responseText) {
        this.responseText = responseText;
        return this;
      }

      public Builder setError(Exception error) {
        this.error = error;
        return this;
      }

      public Result build() {
        return new Result(responseCode, responseMessage, responseText, error);
      }
    }
  }
}
