/*
 * Collects static helpers for reaching devices over HTTP, normalising IP strings, saving snapshots
 * and building dialogs. An NVR counts as reachable when device_info.xml answers 200 and then
 * parses with all its required identification fields. A Messoa camera counts as reachable when
 * param.cgi answers 401. Snapshots are scaled to the screen size, written as JPEG under external
 * storage and handed to the media scanner. The dialog builders share one base that sets the title
 * and the OK button, and the variants only change the message.
 */
package com.veltazo.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.URLUtil;

import com.veltazo.gui.VSListActivity;
import com.veltazo.xmlparser.XMLParser;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Widget 
{
    /*
     * constants
     */
    public static final String TAG = "VS/Widget";


    /*
     * Members
     */
    private static File  mPhotoFile      = null;
    private static boolean isZoomable    = false;

    /**
     * Only requests a garbage collection when run, so it can be posted to any handler or executor.
     */
    public static Runnable GarbageCollector = new Runnable() 
    {
        public void run() 
        {
            System.gc(); 
        }
    };

    
    /**
     * Checks that the device answers with a valid device_info.xml.
     */
    public static boolean isNVRAvailable(String ip_address, String http_port)
    {
        String Device_URL = "http://" + ip_address + ":" + http_port + "/device_info.xml";
        boolean isUrlAvailable = URLUtil.isHttpUrl(Device_URL);

        try 
        {
            HttpURLConnection urlc = (HttpURLConnection) new URL(Device_URL).openConnection();
            // Connecting and reading each allow 3000 ms, so an unresponsive device fails within a
            // few seconds instead of hanging.
            urlc.setConnectTimeout(3000);
            urlc.setReadTimeout(3000);
            urlc.connect();
            System.out.println(urlc.toString());
            // Any status other than 200 is logged and treated as unavailable.
            if ( HttpURLConnection.HTTP_OK != urlc.getResponseCode() )
            {
                Log.e(TAG, "ResponseCode: " + urlc.getResponseCode());
                switch ( urlc.getResponseCode() )
                {
                    case HttpURLConnection.HTTP_FORBIDDEN:    System.out.println("HTTP_FORBIDDEN"      ); break;
                    case HttpURLConnection.HTTP_NOT_FOUND:    System.out.println("HTTP_NOT_FOUND"      ); break;
                    case HttpURLConnection.HTTP_OK:           System.out.println("OK!"                 ); break;
                    case HttpURLConnection.HTTP_GATEWAY_TIMEOUT : System.out.println("HTTP_GATEWAY_TIMEOUT"); break;
                    case HttpURLConnection.HTTP_INTERNAL_ERROR: System.out.println("HTTP_INTERNAL_ERROR" ); break;
                } // end of switch
                urlc.disconnect();
                return false;
            } // end of if
            // The probe connection is closed here, and XMLParser then fetches the same document
            // again with a second request.
            urlc.disconnect();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            // Timeouts, refused connections and malformed addresses all end up here and count as
            // unavailable.
            return false;
        } 
        
        if ( !isXmlHeaderCorrect(Device_URL) )
        {
            isUrlAvailable = false;
        }

        return isUrlAvailable;
    } // end of isNVRAvailable()

    
    
    /**
     * Checks that the device identification block carries all required fields.
     * 
     * @param Device_URL    
     */
    private static boolean isXmlHeaderCorrect( String Device_URL)
    {
        boolean isCorrect    = false;

        XMLParser parser     = new XMLParser();
        String XML_Content   = parser.getXmlFromUrl(Device_URL);
        Document doc         = parser.getDomElement(XML_Content);
        // An empty or unparsable response leaves isCorrect false.
        if ( doc != null )
        {
            NodeList nl          = doc.getElementsByTagName("AS_DEVICE_IDENTIFICATION");
            // Only the first AS_DEVICE_IDENTIFICATION block is checked.
            Element element      = (Element) nl.item(0);

            // All five fields must be present, and a single missing one rejects the device.
            if ( parser.getValue(element, "MODEL_NAME" ) != null && 
                 parser.getValue(element, "FW_VERSION" ) != null && 
                 parser.getValue(element, "PRODUCT_CODE") != null &&
                 parser.getValue(element, "MODEL_CODE"  ) != null &&
                 parser.getValue(element, "TOTAL_CHANNEL" ) != null )
            {
                isCorrect = true;
            }
        } // end of if
        
        return isCorrect;
    } // end of isXmlHeaderCorrect()

    
    
    /**
     * 
     * "192,168,1,129" --> 192.168.1.129
     * "192.168.001.001" --> 192.168.1.1
     * 
     * @param IPAddr
     * @return
     */
    public static String getIPFormat(String IPAddr)
    {
        // Commas and dots both act as separators, so mixed input such as "192,168.1.1" also splits
        // into four parts.
        String str = IPAddr.replace('.', ',');
        String[] temp = str.split(",");
        
        // Input that does not split into exactly four parts is returned unchanged, and so is input
        // with trailing separators, because split drops trailing empty parts.
        if ( temp.length == 4 )
        {
            for ( int i = 0 ; i < 4 ; i++ )
            {
                String ip = temp[i];
                // A part longer than three characters aborts the normalisation and the original
                // string is returned as given.
                if ( ip.length() > 3 )
                {
                    return IPAddr;
                }
                else if ( ( ip.length() == 1 ) && Integer.parseInt( ip.charAt(0)+"") == 0  )
                {
                    continue;
                }
                else
                {
                    // Each pass strips one leading zero while the length shrinks, so "001" becomes
                    // "01" and then "1", and "000" stops at "0". A non-digit first character makes
                    // Integer.parseInt throw NumberFormatException, which is not caught here.
                    for ( int j = 0 ; j < ip.length() ; j++ )
                    {
                        if ( Integer.parseInt( ip.charAt(0)+"") == 0 )
                        {
                            ip = ip.substring(1);
                        }
                    }
                    temp[i] = ip;
                }
            }
            IPAddr = temp[0] + "." + temp[1] + "." + temp[2] + "." + temp[3];
        }
        
        return IPAddr;
    }
    
    public static boolean isMessoaAvailable( String host, String port )
    {
        boolean isAvailable = false;
        String urlStr = "http://" + host + ":" + port + "/cgi-bin/admin/param.cgi?";
        HttpURLConnection myURLConnection;
        try
        {
            //建立連線
            URL myURL = new URL(urlStr);
            myURLConnection = (HttpURLConnection)myURL.openConnection();
            myURLConnection.setRequestMethod("GET");
            // Only the connect timeout is set here.
            myURLConnection.setConnectTimeout(2000);
            int respCode = myURLConnection.getResponseCode();
            Log.i(TAG, ""+respCode);
            
            myURLConnection.disconnect();
            // The request carries no credentials, so a 401 challenge is taken as proof of a live
            // camera; 200 and every other code return false.
            if (respCode == HttpURLConnection.HTTP_UNAUTHORIZED) return true;
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
        return isAvailable;
    }
    
    /**
     * 
     * 
     * @param bitmap
     * @param w
     * @param h
     * @return
     */
    private static Bitmap resizeBitmap(Bitmap bitmap, int w, int h)
    {
        int width  = bitmap.getWidth ();
        int height = bitmap.getHeight();
        // Width and height are scaled independently, so the aspect ratio is not kept: 1280x720
        // into 800x480 scales by 0.625 and about 0.667.
        float scaleWidth  = ((float) w) / width ;
        float scaleHeight = ((float) h) / height;

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIGMAP
        matrix.postScale(scaleWidth, scaleHeight);
        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap( bitmap, 0, 0, width, height, matrix, false);

        return resizedBitmap;
    } // end of resizeBitmap()
    
    
    /*
     * Saves the bitmap as a JPEG under external storage and registers it with the media scanner.
     */
    
    public static void createImageFile(Context act, String channel, Bitmap bitmap, boolean isBigSizeImage, int screenWidth, int screenHeight)
    {
        FileOutputStream mSavePhotoFileOutputStream;
        BufferedOutputStream mSavePhotoOutputStream;

        String sdCardPath = Environment.getExternalStorageDirectory().getPath() + "/" +  VSListActivity.appPrefix + "/";
        mPhotoFile        = new File( sdCardPath );

        // mkdir creates only the last directory level, and its result is ignored.
        mPhotoFile.mkdir();
        
        // The kk pattern gives hours 01 to 24, and the names only differ from second to second.
        String timeStamp  = DateFormat.format( "yy.MM.dd.kk.mm.ss", System.currentTimeMillis() ).toString();
        String imageName  = timeStamp + "_" + channel + ".jpg";
        File file         = new File( mPhotoFile, imageName );

        int count = 1;
        // A second snapshot of the same channel within one second gets _1, then _2, and so on, so
        // no file is overwritten.
        while ( file.exists() ) 
        {
            imageName = timeStamp + "_" + channel + "_" + count++ + ".jpg";
            file = new File( mPhotoFile, imageName );
        } // end of while
        
        try 
        {
            mSavePhotoFileOutputStream = new FileOutputStream(file);
            mSavePhotoOutputStream = new BufferedOutputStream(mSavePhotoFileOutputStream);
            // The image is always scaled to the given screen size before it is encoded.
            bitmap = resizeBitmap(bitmap, screenWidth, screenHeight);
          
            // Quality 100 is the highest JPEG quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, mSavePhotoOutputStream);
            
            mSavePhotoOutputStream.flush();
            mSavePhotoOutputStream.close();
        } 
        catch (Exception e) 
        {
            // A failed write is only logged, and the media scan below still runs for the path.
            e.printStackTrace();
        } // end of catch
        
        // sdCardPath + imageName is the same path as file, so the scanner indexes the new snapshot
        // and it appears in galleries.
        MediaScannerConnection.scanFile
        (
            act,
            new String[] {sdCardPath + imageName},
            null,
            new MediaScannerConnection.OnScanCompletedListener() 
            {
                public void onScanCompleted(String path, Uri uri) 
                {
                    Log.i( "ExternalStorage", "Scanned " + path + ":");
                    Log.i( "ExternalStorage", "-> uri=" + uri);
                } // end of onScanCompleted()
            } // end of OnScanCompletedListener()
        ); // end of scanFile()
    } // end of createImageFile()
    

    /**
     * 
     * @return
     */
    public static String getTime()
    {
        // Uses the device's local time zone, with hours 01 to 24 because of kk.
        return DateFormat.format( "yyyy-MM-dd kk:mm:ss", System.currentTimeMillis() ).toString();
    }

    
    /**
     * 
     * @param cal
     * @return
     */
    public static String  getFormattedTimeString( Calendar cal )
    {
        // Same pattern as getTime, applied to the calendar's instant.
        String formattedTimeStr = DateFormat.format( "yyyy-MM-dd kk:mm:ss", cal.getTimeInMillis() ).toString();
        
        return formattedTimeStr;
    }
    
    
    /**
     * 
     * @param z
     */
    public static void setZoomable(boolean z)
    {
        // A single static flag shared by all callers in the process.
        isZoomable = z;
    }
    
    
    /**
     * 
     * @return
     */
    public static boolean isZoomable()
    {
        return isZoomable;
    }
    
    
    /**
     * 
     * @param act
     * @param errorMsg
     * @return
     */
    public static AlertDialog.Builder createErrorDialog( Context act, String errorMsg )
    {
        // Returns the builder unshown, so the caller can change it and must call show() itself.
        AlertDialog.Builder builder = new AlertDialog.Builder(act);
        builder.setTitle( VSListActivity.appPrefix );
        builder.setMessage( errorMsg );
    	// The empty listener adds nothing, because the dialog closes itself when the button is
    	// pressed.
    	builder.setNegativeButton( android.R.string.ok, new DialogInterface.OnClickListener() 
    	{
            /* Close the dialog */
            public void onClick( DialogInterface dialog, int which ) 
            {
            }
    	});

    	return builder;
    }

	public static String getResponse(int responseCode)
	{
		String s = "";
        // Negative codes are local connection failures, the others are HTTP statuses, and any
        // unlisted code gives an empty string.
        switch (responseCode)  
        {
        		case -999:	s = "Failed to read response.";	    break;
        		case -998:	s = "Connection refused.";   		break;
                case -997: 	s = "Bad port number.";    		    break;
                // 400 falls through and is also reported as "Unauthorized".
                case 400:
                case 401: 	s = "Unauthorized";					break;
                case 403: 	s = "Forbidden.";              		break;
                case 404: 	s = "Not Found.";              		break;
                case 406: 	s = "Not Acceptable.";         		break;
                case 408: 	s = "Request Time-Out.";       		break;
                case 409: 	s = "Conflict.";               		break;
                case 502: 	s = "Bad Gateway.";            		break;
                case 503: 	s = "Service Unavailable.";    		break;
                case 504: 	s = "Gateway Timeout.";             break;
        } // end of switch
        
        return s;
	} // end of getResponse()
	
    /**
     * 
     * @param act
     * @param errorMsg
     * @return
     */
    public static AlertDialog.Builder createErrorDialog( Context act, String errorMsg, int responseCode )
    {
    	AlertDialog.Builder builder = createErrorDialog(act, errorMsg);
    	// Example: code 404 gives "errorMsg\nNot Found."; an unlisted code leaves a trailing
    	// newline.
    	builder.setMessage( errorMsg+ "\n" + getResponse(responseCode));

    	return builder;
    }
    
    /**
     * 
     * @param act
     * @param msg
     * @return
     */
    public static AlertDialog.Builder createMsgDialog(final Context act, String msg)
    {
        // Reuses the error dialog's title and OK button.
        AlertDialog.Builder builder = createErrorDialog(act, msg);
        builder.setMessage(msg);
        
        return builder;
    }
}
