/*
 * Detects SSL stripping by fetching a test URL given by the server and checking whether links in
 * the reply are still HTTPS. scheduleSslStripCheck derives the expected HTTPS URL and its path
 * from the test URL and starts an SslStripTestThread with them. performSslStripCheck does the
 * fetch: it gathers the headers and up to 1000 body lines into one dump. It raises an SSL_STRIP
 * threat for a line that contains the path but not the full HTTPS URL, and sends the dump back as
 * a result for the command id.
 */
package com.prinevia.zdetection.internal.zipscmd;

import android.content.Context;
import android.net.Uri;

import com.prinevia.ZipsCommandHandler;
import com.prinevia.ProtoZcloud.CommandResult;
import com.prinevia.ProtoZcloud.EventPayload;
import com.prinevia.ProtoZcloud.EventCategory;
import com.prinevia.ProtoZcloud.EventMessage;
import com.prinevia.ProtoZcloud.EventSubtype;
import com.prinevia.ProtoZcloud.NotificationEnvelope;
import com.prinevia.logging.Logger;
import com.prinevia.zips.Zcloud;
import com.prinevia.zips.zcloud.ZipsZcloud.SuccessSSLCheckSummary;
import com.prinevia.zips.zcloud.ZipsZcloud.threat_type;
import com.prinevia.zips.zcloud.ZipsZcloud.zEventThreatDetected;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSCommand;
import com.prinevia.zips.zcloud.ZipsZcloud.zIPSEvent;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_command_names;
import com.prinevia.zips.zcloud.ZipsZcloud.zips_event_names;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

public class SslStripCommand implements ZipsCommandHandler
{

    @Override
    public void handleCommand(Context applicationContext, zIPSCommand zipsCommand, final String commandId)
    {
        // The first attempt starts with a retry count of zero.
        scheduleSslStripCheck(commandId, zipsCommand.getCheckSslStrip().getUrl(), 0);
    }

    @Override
    public zips_command_names getCommandName()
    {
        return zips_command_names.COMMAND_CHECK_SSL_STRIP;
    }

    /*
        Check for ssl strip.
    */
    static void scheduleSslStripCheck(final String commandId, final String sslStripHostname, final int retry)
    {
        final String host = sslStripHostname.replace("ssl_test", "ssl_accept").replace("http://", "https://");
        final String path = Uri.parse(host).getEncodedPath();
        // Give up after 5 retries
        if (retry > 5)
        {
            // Counts 0 through 5 go ahead, so at most six attempts run; the count is handed to the
            // thread unchanged.
            Logger.logInfo("ssl strip reached max retry count", "retries", retry);
            return;
        }
        Logger.logInfo("Running command: Check ssl strip", "url", sslStripHostname, "retries", retry);
        (new SslStripTestThread(commandId, sslStripHostname, host, path, retry)).start();
    }

    /**
     * Connection and read failures propagate as IOException to the caller.
     */
    static void performSslStripCheck(String commandId, String sslStripHostname, String host, String path) throws IOException
    {

        // The original test URL is fetched; the rewritten host and path serve only as the text to
        // look for in the reply.
        URL url = new URL(sslStripHostname);
        URLConnection c = url.openConnection();
        // Separate 30-second limits apply to connecting and to each read.
        c.setReadTimeout(30000);
        c.setConnectTimeout(30000);
        // getInputStream makes the request, so the header map below is already filled; if it
        // throws, no reader exists and the finally block is never reached.
        BufferedReader httpReader = new BufferedReader(new InputStreamReader(c.getInputStream()));
        try
        {
            // Loop thru the http headers
            StringBuilder sb = new StringBuilder();
            Map<String, List<String>> map = c.getHeaderFields();
            for (Map.Entry<String, List<String>> entry : map.entrySet())
            {
                for (String val : entry.getValue())
                {
                    // Header entries are appended back to back with no separator, ahead of the
                    // body text.
                    sb.append(entry.getKey() + ": " + val);
                }
            }

            // Now loop thru the content and look for the hidden text.
            boolean foundExpectedString = false;
            String str;
            int numlines = 0;
            while ((str = httpReader.readLine()) != null)
            {
                Logger.logDebug("SSLStrip received http line", "line", str );
                // The count rises before the limit check, so the 1001st line is read but not kept:
                // at most 1000 lines reach the dump.
                numlines++;
                // put a threshold in place to avoid processing too much data
                if (numlines > 1000)
                {
                    Logger.logWarning("SSLStrip - received more than 1000 lines, giving up");
                    break;
                }
                sb.append(str);
                // Check for the expected string
                if (str.contains(path))
                {
                    foundExpectedString = true;
                    if (str.contains(host))
                    {
                        Logger.logInfo("SSLStrip found expected url, ssl strip not active", "url", host);
                    }
                    else
                    {
                        Logger.logWarning("SSLStrip - found bad http url, sslstrip is in progress, sending threat to zconsole");
                        // The threat carries the dump as built so far, so body lines after this
                        // one are not included; each such line sends its own event.
                        zEventThreatDetected tdetected = zEventThreatDetected.newBuilder().setType(threat_type.SSL_STRIP).setSslStripReply(sb.toString()).build();
                        zIPSEvent ipsEvent = zIPSEvent
                                .newBuilder()
                                .setThreatDetected(tdetected)
                                .build();
                        Zcloud.notifyZipsEvent(zips_event_names.EVENT_THREAT_DETECTED, ipsEvent);

                    }
                }
            }
            if (!foundExpectedString)
            {
                // No line holding the path only produces a warning; no threat is sent.
                Logger.logWarning("Did not find correct string in ssl strip test - possible a captive portal or phishing attempt");
            }

            // Send back the http reply
            Logger.logInfo("SSLStrip - Complete - sending http content to zconsole");
            // Once the fetch succeeds, the reply is always sent with result code 0, even when a
            // threat was raised, wrapped with an acknowledgement event in one envelope.
            EventMessage ack = EventMessage.newBuilder()
                                           .setCategory(EventCategory.GENERIC_EVENT)
                                           .setSubtype(EventSubtype.EVENT_COMMAND_QUEUE_ITEM_EXECUTED_ACK)
                                           .build();
            SuccessSSLCheckSummary summary = SuccessSSLCheckSummary.newBuilder()
                                                                   .setHttpResponseDump(sb.toString())
                                                                   .setReturnedServerData("")
                                                                   .build();
            CommandResult commandResult = CommandResult.newBuilder().setCommandId(commandId)
                                                       .setResultCode(0)
                                                       .setSummary(summary)
                                                       .build();

            EventPayload payload = EventPayload.newBuilder().setResult(commandResult).build();

            NotificationEnvelope response = NotificationEnvelope.newBuilder().setEvent(ack).setPayload(payload).build();
            Zcloud.notifyEventObj(response);
        }
        finally
        {
            // Closing in finally releases the connection stream even when building or sending the
            // result throws.
            httpReader.close();
        }
    }


}
