/*
 * Builds a pan, tilt, zoom, focus, iris and preset panel from a layout and turns each button touch
 * into an HTTP GET to the device's ptz.cgi. The direction, zoom, focus and iris buttons send a
 * start action when pressed and a stop action when released. Each request runs on a new thread, so
 * the UI thread never waits on the network. setDeviceInfo must run before any touch, because the
 * request runner reads the address, key and channel it stores; md5 derives that key as lowercase
 * hex.
 */
package com.veltazo.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.net.Uri;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.jvc.nvrmobile.R;
import com.veltazo.interfaces.IPTZControl;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class PTZControl extends LinearLayout implements IPTZControl {
    public static final String TAG = "VS/PTZControl";
    private ImageButton mControlRight, mControlLeft, mControlUp, mControlDown, mControlUL, mControlUR, mControlDL, mControlDR, mZoomin, mZoomout;
    public static boolean isSupportPTZ = false;
    private Button fna, fnb, fnc, fnd, fne, fnf;
    private Resources resource;
    /**
     * Rebuilt on every touch of the preset button, so it only holds the most recently built
     * dialog.
     */
    private AlertDialog.Builder alert;

    /**
     * Delegates to the two-argument constructor, so a panel built from code and one inflated from
     * XML wire the same listeners.
     */
    public PTZControl(Context context) {
        this(context, null);
    }

    public PTZControl(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // Inflates straight into this layout (attachToRoot true), so the findViewById calls below
        // find the inflated children.
        LayoutInflater.from(context).inflate(R.layout.ptz_control, this, true);

        mControlRight = (ImageButton) findViewById(R.id.ptz_overlay_Right);
        mControlLeft = (ImageButton) findViewById(R.id.ptz_overlay_Left);
        mControlUp = (ImageButton) findViewById(R.id.ptz_overlay_Up);
        mControlDown = (ImageButton) findViewById(R.id.ptz_overlay_Down);
        mControlUL = (ImageButton) findViewById(R.id.ptz_overlay_LeftUp);
        mControlUR = (ImageButton) findViewById(R.id.ptz_overlay_RightUp);
        mControlDL = (ImageButton) findViewById(R.id.ptz_overlay_LeftDown);
        mControlDR = (ImageButton) findViewById(R.id.ptz_overlay_RightDown);
        mZoomin = (ImageButton) findViewById(R.id.ptz_overlay_ZoomIN);
        mZoomout = (ImageButton) findViewById(R.id.ptz_overlay_ZoomOut);
        //Focus in
        fna = (Button) findViewById(R.id.fna);
        // The focus and iris buttons are hidden but still get listeners below, so making them
        // visible again needs no other change.
        fna.setVisibility(View.GONE);
        //Focus out
        fnb = (Button) findViewById(R.id.fnb);
        fnb.setVisibility(View.GONE);
        //Iris +
        fnc = (Button) findViewById(R.id.fnc);
        fnc.setVisibility(View.GONE);
        //Iris -
        fnd = (Button) findViewById(R.id.fnd);
        fnd.setVisibility(View.GONE);
        //Go to preset 0
        fne = (Button) findViewById(R.id.fne);
        //Preset
        fnf = (Button) findViewById(R.id.fnf);

        fna.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Pressing sends start and releasing sends stop, so the device acts only while the
                // finger is down; ACTION_MOVE sends nothing.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("focus_in", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("focus_in", "stop"));
                    t.start();
                }
                // Returning false leaves the event unconsumed, so the button's own pressed-state
                // handling still runs.
                return false;
            }

        });

        fnb.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("focus_out", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("focus_out", "stop"));
                    t.start();
                }
                return false;
            }

        });
        fnc.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("iris_plus", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("iris_plus", "stop"));
                    t.start();
                }
                return false;
            }

        });
        fnd.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("iris_minus", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("iris_minus", "stop"));
                    t.start();
                }
                return false;
            }

        });
        fne.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // Goes to preset 0 on press only, with no stop on release. The cmd carries its
                    // own extra parameter, so the query reads
                    // cmd=go&preset_id=0&action=start&speed=2.
                    Thread t = new Thread(downloadRun("go&preset_id=" + 0, "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                }
                return false;
            }

        });
        fnf.setOnTouchListener(new Button.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // The dialog is rebuilt for each touch event in the sequence, but only the one
                // built on ACTION_UP is shown, so one tap opens one dialog.
                resource = getResources();
                String PresetTitle = resource.getString(R.string.presetTitle);
                String PresetMSG = resource.getString(R.string.PresetMSG);
                String PresetGo = resource.getString(R.string.PresetGO);
                String PresetBtn = resource.getString(R.string.PresetBtn);

                alert = new AlertDialog.Builder(context);

                alert.setTitle(PresetTitle);
                alert.setMessage(PresetMSG);
                // Set an EditText view to get user input
                final EditText input = new EditText(context);

                // The phone input type asks for a dial-pad style keyboard to enter the preset
                // number.
                input.setInputType(InputType.TYPE_CLASS_PHONE);
                alert.setView(input);

                alert.setPositiveButton(PresetGo, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Uri.encode escapes characters such as & and =, so the typed text stays
                        // inside the preset_id value. Typing 12 gives cmd go&preset_id=12, and an
                        // empty field sends preset_id with no value.
                        Thread t = new Thread(downloadRun("go&preset_id=" + Uri.encode(input.getText().toString()), "start"));
                        t.start();
                    }
                });

                alert.setNegativeButton(PresetBtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Same request as the positive button, with set in place of go.
                        Thread t = new Thread(downloadRun("set&preset_id=" + Uri.encode(input.getText().toString()), "start"));
                        t.start();
                    }
                });

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // Shown on release, after the title, message, input and both buttons have been
                    // set up.
                    alert.show();
                }
                return false;
            }

        });

        // Zoom follows the same pattern: start on press, stop on release.
        mZoomin.setOnTouchListener(new ImageButton.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("zoom_in", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("zoom_in", "stop"));
                    t.start();
                }
                return false;
            }

        });
        mZoomout.setOnTouchListener(new ImageButton.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("zoom_out", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("zoom_out", "stop"));
                    t.start();
                }
                return false;
            }

        });


        // Each of the eight direction buttons sends its own cmd name, and the diagonals use
        // combined names such as up_left.
        mControlRight.setOnTouchListener(new ImageButton.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("right", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("right", "stop"));
                    t.start();
                }
                return false;
            }

        });
        mControlLeft.setOnTouchListener(new ImageButton.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("left", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("left", "stop"));
                    t.start();
                }
                return false;
            }

        });
        mControlUp.setOnTouchListener(new ImageButton.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("up", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("up", "stop"));
                    t.start();
                }
                return false;
            }

        });
        mControlDown.setOnTouchListener(new ImageButton.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("down", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("down", "stop"));
                    t.start();
                }
                return false;
            }

        });

        mControlUL.setOnTouchListener(new ImageButton.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("up_left", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("up_left", "stop"));
                    t.start();
                }
                return false;
            }

        });
        mControlUR.setOnTouchListener(new ImageButton.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("up_right", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("up_right", "stop"));
                    t.start();
                }
                return false;
            }

        });
        mControlDL.setOnTouchListener(new ImageButton.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("down_left", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("down_left", "stop"));
                    t.start();
                }
                return false;
            }

        });
        mControlDR.setOnTouchListener(new ImageButton.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Thread t = new Thread(downloadRun("down_right", "start"));
                    t.start();
                }
                if (event.getAction() == MotionEvent.ACTION_MOVE) {
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Thread t = new Thread(downloadRun("down_right", "stop"));
                    t.start();

                }
                return false;
            }

        });

    }

    /**
     * Moves the right and left arrows to the end of their parent's child list, which draws them
     * above their siblings. In a linear parent this also changes where they are laid out.
     */
    public void b2f() {
        mControlRight.bringToFront();
        mControlLeft.bringToFront();
    }

    /*
     * Device information
     */
    private String[] mInfo = new String[]{null, null, null, null, null, null, null, null};

    /**
     * info must hold at least ten entries, since index 9 is read. Entries 3 and 4 become the host
     * and port of the URL, and entries 6 and 9 feed the key; for example, a and b give md5 of
     * a:b:ptz.cgi. The key is computed only here, but the array is kept by reference, so later
     * changes to its host or port entries reach each new request.
     */
    public void setDeviceInfo(String[] info, int channel) {
        mInfo = info;
        keys = md5(mInfo[6] + ":" + mInfo[9] + ":ptz.cgi");
        ch = channel;
    }

    /*
     * Request parameters for
     * http://IP:PORT/ptz.cgi?key=key&ch=channel&cmd=command&action=action&speed=2
     *
     * cmd: left right up down up_left up_right down_left down_right zoom_in zoom_out focus_in focus_out iris_plus iris_minus go&preset_id=N set&preset_id=N
     * action: start stop
     */
    private String keys = null;
    /**
     * Channel number sent as ch; it stays 0 until setDeviceInfo sets it.
     */
    private int ch = 0;

    /**
     * Returns a Runnable instead of making the request, so callers can run it on a new Thread and
     * keep the network off the UI thread. cmd and action are joined into the query as given, so
     * any escaping must happen before the call, as the preset dialog does.
     */
    Runnable downloadRun(final String cmd, final String action) {
        return new Runnable() {
            @Override
            public void run() {
                // A fresh client for each request, shut down after the try/catch so its
                // connections are closed whether the request succeeded or threw.
                DefaultHttpClient client = new DefaultHttpClient();
                try {
                    // Before setDeviceInfo, the host, port and key are null and concatenate as the
                    // text null, and any exception that this causes is only logged.
                    String urlStr = "http://" + mInfo[3] + ":" + mInfo[4] + "/ptz.cgi?key=" + keys + "&ch=" + ch + "&cmd=" + cmd + "&action=" + action + "&speed=2";
                    HttpGet requestip = new HttpGet(urlStr);
                    HttpResponse response = client.execute(requestip);
                    // The status code is read but not checked, so an error reply is treated the
                    // same as success.
                    response.getStatusLine().getStatusCode();
                } catch (Exception e) {
                    // Any exception, from building the URL to network errors, is logged and
                    // swallowed, and the worker thread then ends.
                    Log.e(TAG, "Error in http connection " + e.toString());
                }
                client.getConnectionManager().shutdown();
            }
        };
    }

    /**
     * Hashes the UTF-8 bytes of the string and returns the 16-byte digest as 32 lowercase hex
     * characters.
     */
    public static String md5(String string) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("MD5").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked, because every Java platform must
            // provide MD5 and UTF-8.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            // Bytes are signed, so b & 0xFF maps -1 to 255. Values under 16 give a single hex
            // digit and get a leading zero, so 0x0A becomes 0a and 0xFF becomes ff, keeping two
            // characters per byte.
            if ((b & 0xFF) < 0x10) {
                hex.append("0");
            }
            hex.append(Integer.toHexString(b & 0xFF));
        }

        return hex.toString();
    }

    /**
     * Set by the constructor and used to build the preset dialog and its EditText, which both need
     * a Context.
     */
    private Context context;

}
