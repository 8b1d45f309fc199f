package com.amazon.bueller.settings;

import android.os.Build;

import java.io.IOException;
import java.net.URI;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Utility class contains functions need by the application
 */
public final class Utils {

    /**
     * Convert fetched HTML from a link into a display friendly one. This method will fetch the HTML from the network synchronously.
     * This method must not be called on the UI thread.
     * @param uri to convert.
     * @return a display friendly HTML.
     * @throws IOException if I/O to the network fails.
     */
    public static String getDisplayFriendlyHtml(URI uri) throws IOException {
        // A new client is built on every call. BasicResponseHandler throws HttpResponseException,
        // an IOException, for any status of 300 or above.
        HttpClient httpClient = new DefaultHttpClient();
        HttpGet request = new HttpGet(uri);
        ResponseHandler<String> handler = new BasicResponseHandler();
        String html = httpClient.execute(request, handler);
        return getDisplayFriendlyHtml(html);
    }

    /**
     * Convert an HTML input string into a display friendly HTML string.
     * Specifically, we will look for the "<body...>" tags and
     * insert some styling that will overwrite the HTML's own styling.
     * NOTE: Hackish, fragile magic!
     * @param inHtml some input HTML string.
     * @return a display friendly HTML string based off the input in most cases.
     */
    public static String getDisplayFriendlyHtml(String inHtml)
    {
        // The reluctant ".*?" stops at the first '>', and "$0" re-emits the matched tag, so the
        // style lands right after the opening body tag. Example: "<body class=a>hi" becomes "<body
        // class=a><style>...</style>hi". The match is case-sensitive and does not cross line
        // breaks, so "<BODY>" or a tag split over lines leaves the input unchanged. A '$' or '\'
        // added to the replacement would be read as a group reference or escape.
        return inHtml.replaceAll("<body.*?>",
              "$0<style>@font-face{"
                + "font-family:HelveticaNueu;"
                + "src: url('helvetica_neue.ttf');"
                + "font-weight:normal;"
                + "font-style:normal;"
                + "font-variant:normal;"
                + "}"
                + ".cs-help-header,.header,.cs-help-breadcrumb,.cs-help-sidebar,header,#rhf,#navFooter"
                + "{display:none}"
                + "body,tr,div{background-color:transparent !important;color:#fff;font-family:HelveticaNueu !important;}"
                + "a,ul,ol,.a-list-item{color:#fff !important;}"
                + "div.help-pop-up,.cs-help-content,.cs-help-container,body,td.amabot_center,"
                + "div.amabot_center "
                + "{margin:0px !important;padding:0px !important;}"
                + "#wrapper,.cs-help-content,.cs-help-container{width:auto;}"
                + "</style>");
    }


  /**
   * This method masks some portion of MAC address only for
   * 'user' build type. This is used to prevent PII stored on
   * the user's device from being leaked.
   *
   * MAC: XX:XX:XX:XX:XX:XX -> xx:xx:XX:xx:xx:XX
   *
   * @param macAddress MAC address
   * @return masked MAC address
   */
  public static String maskMACAddress(String macAddress) {
    // Masking applies only to "user" builds. Other build types get the address back unchanged.
    if (Build.TYPE.equalsIgnoreCase("user")) {
        StringBuilder maskedMACAddr = new StringBuilder();
        // On user builds a null address yields "" rather than null.
        if (macAddress != null) {
          String[] macAddressArr = macAddress.split(":");
      
          // Only six colon-separated parts are masked. Example: "00:11:22:33:44:55" becomes
          // "xx:xx:22:xx:xx:55". Any other shape is returned as is.
          if (macAddressArr.length == 6) {
            maskedMACAddr.append("xx:xx:");
            maskedMACAddr.append(macAddressArr[2]).append(":");
            maskedMACAddr.append("xx:xx:");
            maskedMACAddr.append(macAddressArr[5]);
          }
          else {
            maskedMACAddr.append(macAddress);
          }
        }
        return maskedMACAddr.toString();
    }
    return macAddress;
  }

}
