/*
 * Uploads form fields and at most one file to a server URL as a multipart/form-data HTTP POST, and
 * returns the server's reply as text. post opens and configures the connection and adds the user's
 * POST authentication pair when there is one. It then calls doPost, which writes the text parts,
 * the file part's headers, the file bytes (through pipeFileContents) and the closing boundary.
 * Next it reads the reply with readPostResponse, or turns an HTTP error page into a StatusError.
 * The connection sits in a field that these methods share, so doPost and the response reading only
 * work after post has opened it.
 */
package de.velledor.briefcase;

import de.velledor.briefcase.gui.ProgressIndicator;
import de.velledor.briefcase.util.Log;
import de.velledor.briefcase.util.Pair;
import de.velledor.briefcase.util.StreamUtil;
import de.velledor.briefcase.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

/**
 * Helper class to post a multipart MIME stream, e.g. to upload file
 */
public class BscwPoster {

    /**
     * Set by post on each call and read by doPost and the error handling, so it holds only the
     * most recent connection.
     */
    private URLConnection urlConnection;
    private URL url;

    // buffer size of temporary HttpURLConnection outstream buffer
    private static int bufSizeWrite = 1048576;

    // buffer size to read from file
    private static int bufSizeRead = 32*1024;

    // size of data to send to server in each upload highwatermark step
    private static int uploadChunkSize = 8 * 1024;

    //-------------------------------------------------------------------
    public BscwPoster(URL url) {
        this.url = url;
    }

    //-------------------------------------------------------------------
    private String readPostResponse(
        ProgressIndicator indicator, boolean filePosted, InputStream is)
           throws IOException
    {
        // Adds exactly stageClick to the indicator in total: the per-read steps plus the final
        // remainder. When a file was posted, that is the 10% of the stage that pipeFileContents
        // leaves free; otherwise it is the whole stage.
        Log.log("reading response...");
        final StringBuffer sb = new StringBuffer();
        final int maxLen = 8*1024; int chunkLen = 0; int totalLen = 0;
        final char[] cbuf = new char[maxLen];
        // Decoded with the platform default charset by one reader, so a character split across
        // two reads stays whole.
        final Reader reader = new InputStreamReader(is);
        // Sets the number of characters that spread the stage across the reads. Example: a stage
        // size of 0.5 gives max(0.5, 2) = 2, so progSize = 20000 characters.
        float progSize = 10000 * Math.max(
            indicator.getStageSize(), 1/indicator.getStageSize());
        // when no file was uploaded, then use complete progress bar
        // otherwise use 1/10 of available stage click
        float stageClick = indicator.getStageSize();
        if (filePosted)  {
            stageClick = stageClick * 0.1F;
        }
        try {
            // Stops at end of stream or when the indicator reports an interruption, so an
            // interrupted read returns only the text received so far.
            while ( (chunkLen=reader.read(cbuf))>=0 && !indicator.getInterruptable().wasInterrupted())
            {
                String msg = ""; totalLen += chunkLen;
                // A count appears only for full buffers, so short final chunks report an empty
                // message.
                if (chunkLen==maxLen) {
                    msg = Messages.getString("progress.readresponsebytes", new String[] {totalLen/1024+" k"});
                }
                String str = new String(cbuf, 0, chunkLen);
                // characters past progSize add nothing, so the steps never exceed the stage click
                float before = Math.min(sb.length(), progSize);
                sb.append(str);
                // Reports only the growth of the capped length. Example: stageClick 0.05, progSize
                // 20000, a first full read of 8192 characters gives 0.05 * 8192 / 20000 = 0.02048.
                float progMax = stageClick * (Math.min(sb.length(), progSize) - before) / progSize;
                indicator.progress(msg, progMax);
            }
        } finally {
            // Closes the stream even when a read throws, and the exception still reaches post.
            is.close();
        }
        // Tops up to stageClick. Example: a 5000-character reply with progSize 20000 and
        // stageClick 0.05 has reported 0.0125 in the loop, so 0.0375 is added here.
        float remainder = stageClick-stageClick * (Math.min(sb.length(), progSize)/progSize);

        if (remainder>0) indicator.progress(remainder);
        Log.log("size of response: "+sb.length());
        return sb.toString();
    }

    //-------------------------------------------------------------------
    private static Random random = new Random();
    //-------------------------------------------------------------------
    protected static String randomString() {
      // Writes a random 64-bit value in base 36, so the result may start with '-'. Three of these
      // follow the 27 dashes in doPost's boundary.
      return Long.toString(random.nextLong(), 36);
    }

    //-------------------------------------------------------------------
    /**
     * @return true, if a file was posted
     */
    private boolean doPost( List<Pair> postParms, ProgressIndicator indicator ) throws IOException
    {
        // Writes the whole request body and returns whether a File value was found. It needs post
        // to have opened urlConnection with output enabled first.
        Log.log("posting to " + this.url + " - " + postParms.size() + " parameters");
        // The boundary string, chosen to be improbable to encounter in
        // normal text.
        final String boundary = "---------------------------" + randomString()
                                + randomString() + randomString();

        // This must come before getOutputStream, because request properties can no longer be
        // changed once the connection is made.
        urlConnection.setRequestProperty("Content-Type",
                "multipart/form-data; boundary=" + boundary);

        final OutputStream uos = urlConnection.getOutputStream();
        final BufferedOutputStream bos = new BufferedOutputStream(uos,bufSizeWrite);
        String contentType = null;
        String fieldName = null;
        File file = null;
        // The file part always uses this field name and content type, whatever key the File had in
        // the list.
        contentType = "application/octet-stream";
        fieldName = "files";
        boolean filePosted = false;
        final StringBuffer sb = new StringBuffer();

        // Iterate over parameters, generating chunk header, then data.
        for( Iterator it = postParms.iterator(); it.hasNext() && !indicator.wasInterrupted();)
        {
            // Only String and File values produce output; other types are skipped. Text parts are
            // gathered in list order, while the file part is always placed after them. When
            // several File values occur, the last one is the one sent.
            final Pair p = (Pair) it.next();

            final String key = (String) p.first;
            final Object value = p.second;

            if( value instanceof String) {
                final String data = (String) value;
                sb.append("--" + boundary + "\r\n");
                sb.append("Content-Disposition: form-data; name=\"" +
                    key + "\"\r\n");
                sb.append("\r\n");
                sb.append( data + "\r\n");
            }
            else if(value instanceof File) {
                // Checked only when Java assertions are enabled; otherwise any key is accepted for
                // a File.
                assert("files".equals(key));
                file = (File) value;
                filePosted = true;
                //
                // handled later!
                //
            }
        }
        //
        // write filename, cont.-type, cont.-trans-enc
        //
        if (filePosted && !indicator.wasInterrupted())
        {
            // The filename sent is the path exactly as the File holds it, directories included.
            final String name = file.getPath();
            sb.append("--" + boundary + "\r\n");
            sb.append("Content-Disposition: form-data; name=\"" +
                fieldName + "\"; filename=\"" + name + "\"\r\n");
                sb.append("Content-Type: " + contentType + "\r\n");
                sb.append("Content-Transfer-Encoding: binary" + "\r\n");
                sb.append("\r\n");
        }

        //
        // write header info
        //
        bos.write(sb.toString().getBytes());
        // All headers gathered so far go out before any file bytes. They were encoded with the
        // platform default charset by getBytes().
        bos.flush();

        //
        // write file contents
        //
        if (filePosted && !indicator.wasInterrupted()) {
            // Skipped when an interruption happened while the headers were built. In that case the
            // file part's headers were not written either.
            pipeFileContents(bos,file,indicator);
        }

        //
        // write footer info
        //
        if (!indicator.wasInterrupted())
        {
            final StringBuffer sb2 = new StringBuffer();
            // a text part already ends with the line break before the boundary; file contents don't
            if (filePosted) {
                sb2.append("\r\n");
            }
            // The trailing "--" marks the closing boundary that ends the multipart body.
            sb2.append("--" + boundary + "--\r\n");
            bos.write(sb2.toString().getBytes());
            bos.flush();
        }

        // Runs even after an interruption. The body then stops without the closing boundary.
        bos.close();
        Log.log("Multipart Mime Post Done.");
        return filePosted;
    }

    //-------------------------------------------------------------------------
    public Status post(List<Pair> params, String[] out, ProgressIndicator indicator)
    {
        try {
            // Opens a new connection on each call. The cast to HttpURLConnection further down
            // requires the URL to use HTTP or HTTPS.
            urlConnection = this.url.openConnection();

            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            urlConnection.setDefaultUseCaches(false);
            urlConnection.setUseCaches(false);
            // stream the request body in chunks instead of buffering it completely
            ((HttpURLConnection)urlConnection).setChunkedStreamingMode(uploadChunkSize);

            // The Referer header always carries the briefcase's server URL, whatever URL is being
            // posted to.
            Briefcase briefcase = Briefcase.getBriefcase();
            final String surl = briefcase.getServerUrl().toString();
            urlConnection.setRequestProperty("Referer",surl);

            // This is a static setting, so it changes redirect handling for every
            // HttpURLConnection in the JVM, not only this one.
            HttpURLConnection.setFollowRedirects(true);
            briefcase.setAuthentication(urlConnection);

            User u = briefcase.getUser();
            // The pair is appended to the caller's list itself, so it is sent after the caller's
            // own text parameters.
            if( u.hasPostAuthentication() ) {
                params.add( new Pair( u.getPostAuthKey(), u.getPostAuthVal()));
            }

            try {
                boolean filePosted = this.doPost(params, indicator);
                InputStream is = null;
                try {
                    is =  urlConnection.getInputStream();
                    try {
                        // On success the reply text goes into out[0], so callers must pass an
                        // array with at least one element.
                        out[0] = readPostResponse( indicator, filePosted, is );
                        return Status.OK();
                    }
                    catch( IOException ioe ) {
                        return new StatusError(Messages.getString("error.readingresponse"), ioe);
                    }
                }
                catch (IOException ioe2) {
                    try
                    {
                        final HttpURLConnection hc = (HttpURLConnection)urlConnection;
                        final int rcCode = hc.getResponseCode();
                        // HttpURLConnection returns -1 when the reply was not valid HTTP, so no
                        // error page can be read.
                        if(rcCode == -1)
                        {
                            // Got no HTTP-return code.
                            return new StatusError(Messages.getString("error.sendingrequest") , ioe2);
                        } else
                        {
                            is = hc.getErrorStream();
                            // A server may send an error code with no body, and the message then
                            // carries only the code.
                            if (is==null)
                            {
                                Log.log("HTTP Error (no details) code:"+rcCode);
                                final String errtxt = Messages.getString(
                                    "error.responseindicateserror",
                                    new String[]{rcCode+""});
                                return new StatusError(errtxt, ioe2);
                            }
                            Log.log("HTTP Error code:" + rcCode);
                            final String content = StreamUtil.streamToString(is);
                            Log.log("HTTP Response: "+ content);

                            final String pre = "<h1>";
                            final String post = "</h1>";
                            // The message is taken from the first h1 element of the error page.
                            // The closing tag is searched only after the opening tag.
                            int ipre  = content.indexOf(pre);
                            int ipost = ipre==-1 ? -1 : content.indexOf(post,ipre);

                            String msg = "";
                            if (ipre==-1 || ipost==-1)
                            {
                                msg = Messages.getString(
                                    "error.responseindicateserror",
                                    new String[]{rcCode+""});
                            }
                            else
                            {
                                // Example: code 403 and the page "<h1>Forbidden</h1><p>No
                                // access</p><hr>" give the placeholder "403, Forbidden", followed
                                // by " - " and the paragraph text found between the h1 and the hr.
                                int ihr= content.indexOf("<hr", ipre);
                                msg = Messages.getString(
                                    "error.responseindicateserror",
                                    new String[]{
                                        rcCode+", "+
                                        content.substring(ipre+pre.length(),ipost)});
                                if (ihr!=-1)
                                {
                                    final int ipost2 = ipost + post.length();
                                    final String rest = content.substring(ipost2,ihr);
                                    msg = msg + " - " + rest;
                                    // remove html tags
                                    msg = StringUtil.replace("<br>", " ", msg);
                                    msg = StringUtil.replace("</p>", "", msg);
                                    msg = StringUtil.replace("<p>", "", msg);
                                }
                            }
                            return new StatusError(msg, ioe2);
                        }
                    }
                    catch( ClassCastException cce ) {
                        return new StatusError(Messages.getString("error.internal.classcast"),cce);
                    }
                }
            } catch (IOException ioe) {
                // Catches IOExceptions raised while doPost writes the body. Failures from
                // getInputStream are handled in the branch above instead.
                return new StatusError(Messages.getString("error.internal.ioexception"),ioe);
            }
        }
        catch( IOException e ) {
            // Catches IOExceptions from opening or configuring the connection, which happen before
            // any part is written.
            return new StatusError(Messages.getString("error.internal.ioexception"),e);
        }
    }

    //-------------------------------------------------------------------
    private void pipeFileContents(BufferedOutputStream bos,File file,
                ProgressIndicator indicator)
                throws IOException
    {
        // Streams the file in reads of up to 32 KB and reports 90% of the stage, spread in
        // proportion to the bytes sent. An empty file makes no progress call, so the division by
        // its length never happens.
        final FileInputStream fin = new FileInputStream(file);
        final BufferedInputStream bis = new BufferedInputStream(fin);

        indicator.setMessage(Messages.getString("progress.uploadfile", new String[]{file.getName()}));
        long readsum = 0; int rc = 0;
        long filesize = file.length();
        final byte buf[] = new byte[bufSizeRead];
        try {
            while ((rc = bis.read(buf)) != -1 && !indicator.wasInterrupted()) {
                bos.write(buf,0,rc);
                readsum = readsum + rc;
                // we do not know how big the answer will be, so let 10% for reading the response
                final float filePart = (float)rc/(float)filesize;
                float progress =
                   indicator.getStageSize()*0.9F*filePart;
                indicator.progress( Messages.getString("progress.uploadfilebytes",new String[] {file.getName(), (readsum/1024) + " k"}),
                                    progress );
            }
            bos.flush();
        } finally {
            // Closes the file even when writing fails. The output stream is closed by doPost, not
            // here.
            bis.close();
        }
    }
}
