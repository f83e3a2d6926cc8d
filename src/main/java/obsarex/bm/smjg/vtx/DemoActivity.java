/*
 * Drives a USB serial sensor from an Android screen. onResume opens a device found by
 * UsbSerialProber, starts a background reader whose bytes are posted to the UI thread, and sends a
 * configuration request. The configuration reply fills names, units and a ten-step scale, then
 * starts a one-second timer that sends value requests. Each value reply holds five 3-byte numbers,
 * decoded by getval and shown on buttons. While logging is on, the first value is kept in loga,
 * drawn through CubeRenderer on a GLSurfaceView, and can be saved as CSV when back is pressed.
 * lastcomm selects how incoming bytes are read, and nrrecv counts bytes in recvbuffer; it is reset
 * before each configuration or value request.
 */
package obsarex.bm.smjg.vtx;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.hardware.usb.UsbManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.hoho.android.usbserial.util.SerialInputOutputManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Serial replies reach updateReceivedData only through runOnUiThread, and the timer callbacks run
 * on the thread that created the timer. As a result, the fields below are read and written from
 * the UI thread.
 */
public class DemoActivity extends Activity  {
	
    private final String TAG = DemoActivity.class.getSimpleName();
    
// serial vars    
    private UsbManager mUsbManager;
    /**
     * Driver for the open serial device. It is null when no device was found or opening failed,
     * and onPause sets it back to null.
     */
    private UsbSerialDriver mSerialDevice;
    /**
     * Command byte of the last request. updateReceivedData parses incoming bytes as a
     * configuration reply when this is 0x52 and as a value reply when it is 0x40; for any other
     * value it only stores them.
     */
    byte lastcomm;
    /**
     * Low four bits of byte 15 of the configuration reply.
     */
    byte selector;
    public Button vala,valb,valc;
    public Button unita,unitb,unitc;
    public Button namea,nameb,namec;
    public Button minunit,maxunit;
    public Button valmin,valmax;
    public Button bsel,bok,bexit,nametop;
    public Button lab1,lab2,lab3,lab4,lab5,lab6,lab7,lab8,lab9,lab10;
    public Button accelerom;
    public Button bdown,bup,bt,bclhist,bb3,bb4;
    boolean timeron;
    int pollint;
    
    /**
     * When true, the next timer tick sends the single byte 0xFC instead of a value request. It
     * starts true and the clhist button sets it again.
     */
    boolean clhist;
    private SerialInputOutputManager mSerialIoManager;
    /**
     * One background thread that runs the SerialInputOutputManager read loop; onDestroy shuts it
     * down.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {
        @Override
        public void onRunError(Exception e) {
            // Only logs. The reader is not restarted here, so no further data arrives from it.
            Log.d(TAG, "Runner stopped.");
        }

        @Override
        public void onNewData(final byte[] data) {
            // onNewData is called on the reader thread, and updateReceivedData writes views and
            // the shared receive state, so the data is handed to the UI thread first.
            DemoActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	updateReceivedData(data);

                }
            });
        }
    };	

// logging
    
    char c;
	boolean sdown,sok,sup,ssel;
    String rvalue;
    /**
     * Number of bytes stored in recvbuffer for the current reply; this is the write index for the
     * next received byte.
     */
    int nrrecv;
    byte startv[];
    float rx[],ry[],rz[];
    float fvala,fmin,fmax;
    public void showval(byte x) {
    }
    ViewFlipper flipper;
    ShapeDrawable pgDrawable  ;
    ShapeDrawable pgDrawabler  ;
    ClipDrawable progressb;
    ClipDrawable progressr;   
// accelerom
    public CubeRenderer mRenderer;
    /**
     * Logged first values. Only the first nrlog entries belong to the current log.
     */
    public float[] loga;
    FileWriter writer;
    int nrlog;
    String incoming;
    public Context acontext;
    GLSurfaceView glSurfaceView;
	int numvalues;
	ImageButton chkf;
	boolean islogging;
	
	ImageView image;
	

	/**
	 * Scale limits from configuration bytes 24 to 27, kept as floats so the label step division is
	 * not integer division.
	 */
	float maxlimit,minlimit;
	short gmax,gmin;
	/**
	 * Reply bytes are copied here from index 0. Both parsers read fixed offsets, so a reply is
	 * only usable once nrrecv passes each parser's threshold.
	 */
	byte[] recvbuffer;
	
	/**
	 * Writes the string's bytes in the platform default charset with a 1000 ms timeout. It needs
	 * mSerialDevice to be open, and a failed write is only printed.
	 */
	public void sendbuf(String sx) {
		byte[] buffer;
		buffer=sx.getBytes();
		try {
			mSerialDevice.write(buffer, 1000);
		} catch (IOException e) {e.printStackTrace();}

	}	
	int startindex;
	
	/**
	 * Sends a two-byte frame: the byte -6 (0xFA) followed by the current lastcomm.
	 */
	public void sendcomm() {
		byte[] buffer = {-6,lastcomm};
		try {
			mSerialDevice.write(buffer, 1000);
		} catch (IOException e) {e.printStackTrace();}
	}	

	/**
	 * Example: bytes 0x34, 0x12, 0x0A give a magnitude of 52 + 18*256 = 4660. Bit 0x10 is clear,
	 * so the sign is positive. The low three bits give 2, so expt is 100. Bit 0x08 is set, so the
	 * value is divided, giving 46.6. This reads ind to ind+2, so ind must be at most
	 * recvbuffer.length-3.
	 */
	public float getval(int ind) {
		// get value: 16-bit magnitude followed by sign/exponent byte
		float val=(recvbuffer[ind] & 0xFF)+
				  (recvbuffer[ind+1] & 0xFF)*256;
		float expt=1;
		float sign=1;
		byte bse=recvbuffer[ind+2];
		// Bit 0x10 makes the value negative.
		if ((bse&0x10) >0) sign=-1;
		
		// The low three bits are a power of ten from 0 to 7; zero leaves expt at 1.
		if ((bse&0x07) >0){
			for (byte i=0;i<(bse&0x07);i++){
				expt=expt*10;
			}
		}		
		// Bit 0x08 picks division (a decimal fraction) over multiplication.
		if ((bse&0x08)==0) val=val*sign*expt;
		else             val=val*sign/expt;
		return val;		
	}
	int lastcolor;
	int currcolor;
	int minlima,maxlima;
	byte[] ibuffer;
    @Override 
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main);
        mUsbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        flipper=(ViewFlipper) findViewById(R.id.flipper);
        
        acontext=this;
        nrrecv=0;
        incoming = "";
    lastcolor=22;
    // Pre-filled 176-byte buffer. Replies overwrite it from index 0, and the configuration parser
    // reads up to index 127.
    recvbuffer=new byte[]	{-128,0x53,28,-121,-96,0x42,0x69,0x10,-94,-22,0x08,0x00,
    	0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
    	0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
    	0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
    	0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
    	0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
    	0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
    	0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
    	0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
    	0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
    	0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,0x00,
    	43,48,48,(byte)0x9d};
    // Starting true means the first timer tick sends 0xFC before any value request.
    clhist=true;
    vala=(Button) findViewById(R.id.vala);
    valb=(Button) findViewById(R.id.valb);
    valc=(Button) findViewById(R.id.valc);   
    unita=(Button) findViewById(R.id.unita);
    unitb=(Button) findViewById(R.id.unitb);
    unitc=(Button) findViewById(R.id.unitc);      
    namea=(Button) findViewById(R.id.namea);
    nameb=(Button) findViewById(R.id.nameb);
    namec=(Button) findViewById(R.id.namec);      
    minunit=(Button) findViewById(R.id.minunit);
    maxunit=(Button) findViewById(R.id.maxunit);
    valmin=(Button) findViewById(R.id.minval);
    valmax=(Button) findViewById(R.id.maxval);
    nametop=(Button) findViewById(R.id.minmax);       
    nametop.setText("");    
    // Eight radii, as x/y pairs for the four corners, give 5-pixel rounded corners.
    float[] roundedCorners = new float[] 
  		    { 5, 5, 5, 5, 5, 5, 5, 5 };
    pgDrawable = new ShapeDrawable(new RoundRectShape(roundedCorners, null,
      		    null));
    pgDrawable.getPaint().setColor(Color.parseColor("#000080"));
    // A ClipDrawable shows the left part of its shape, with a width set by its level from 0 to
    // 10000.
    progressb = new ClipDrawable(pgDrawable, Gravity.LEFT,
      		    ClipDrawable.HORIZONTAL);    
    pgDrawabler = new ShapeDrawable(new RoundRectShape(roundedCorners, null,
    		null));
    pgDrawabler.getPaint().setColor(Color.parseColor("#EF0000"));
    progressr = new ClipDrawable(pgDrawabler, Gravity.LEFT,
    		ClipDrawable.HORIZONTAL);    
// accelerometer
    nrlog=0;
    chkf=(ImageButton) findViewById(R.id.chkflag);
    // Releasing the flag button rebuilds the renderer buffers and redraws once. Returning true
    // consumes every touch event on it.
    chkf.setOnTouchListener(new View.OnTouchListener() {
     @Override
     public boolean onTouch(View v, MotionEvent theMotion) {
           switch (theMotion.getAction()) {
     		case MotionEvent.ACTION_UP:
        		mRenderer.setAllBuffers();
        		glSurfaceView.requestRender();
     		default:
           }
           return true;
     }
  });    
    lab1=(Button) findViewById(R.id.lab1);  
    lab2=(Button) findViewById(R.id.lab2);  
    lab3=(Button) findViewById(R.id.lab3);  
    lab4=(Button) findViewById(R.id.lab4);
    lab5=(Button) findViewById(R.id.lab5);  
    lab6=(Button) findViewById(R.id.lab6);  
    lab7=(Button) findViewById(R.id.lab7);  
    lab8=(Button) findViewById(R.id.lab8);
    lab9=(Button) findViewById(R.id.lab9);  
    lab10=(Button) findViewById(R.id.lab10);   
    accelerom=(Button) findViewById(R.id.acceler);    
    glSurfaceView = (GLSurfaceView) findViewById(R.id.glsurfaceview); 
    mRenderer = new CubeRenderer(this);
    glSurfaceView.setRenderer(mRenderer);
    mRenderer.nrsample=0;
    mRenderer.act40=new float[51];
    // Clears the 41 entries that the value reply later fills from the log window.
    for (byte ii=0;ii<41;ii++){
    	mRenderer.act40[ii]=0;
    }
    mRenderer.vertexlist=new float[160];
    // Places 41 points at x = -2 + 0.1*ii with stride 3, from -2.0 at ii=0 to 2.0 at ii=40, with z
    // = 0.
    for (byte ii=0;ii<41;ii++){
    	mRenderer.vertexlist[ii*3]=-2+0.1f*ii;
       	mRenderer.vertexlist[ii*3+2]=0;
    }    
    loga=new float[10000];
    acontext=this;
    // The surface redraws only when requestRender is called, which happens after each logged
    // sample and on the buttons.
    glSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
      startv=new byte[29];
      rx=new float[29];
      ry=new float[29];
      rz=new float[29];  
      bsel=(Button) findViewById(R.id.bsel);
      bexit=(Button) findViewById(R.id.bexit);     // exit
      bexit.setBackgroundColor(Color.GRAY);
      // The poll timer is stopped before finishing so it does not keep writing to the serial
      // device.
      bexit.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            	// The poll timer exists only after a config reply.
            	if (mcntdt!=null) {
            		mcntdt.cancel();
            	}
        		finish();
                }            
              });  
      bclhist=(Button) findViewById(R.id.clhist);
      bclhist.setBackgroundColor(Color.GRAY);
      bclhist.setOnClickListener(new View.OnClickListener() {

          @Override
          public void onClick(View arg0) {
        	  clhist=true;
          }
      });
      bdown=(Button) findViewById(R.id.bdown);
      bdown.setBackgroundColor(Color.GRAY);
      // Pressing turns the button red. Releasing restarts logging from an empty count, resets the
      // drawn sample count and switches the flipper to child 3, where the graph is shown.
      bdown.setOnTouchListener(new View.OnTouchListener() {
               @Override
               public boolean onTouch(View v, MotionEvent theMotion) {
                     switch (theMotion.getAction()) {
                           case MotionEvent.ACTION_DOWN:
                        	   bdown.setBackgroundColor(Color.RED);
                               sdown=true;
                              break;
                           case MotionEvent.ACTION_UP:
                        	   bdown.setBackgroundColor(Color.GRAY);
                              sdown=false;
                              nrlog=0;
           	                  islogging=true;
           	                  mRenderer.nrsample=0;
          				      flipper.setDisplayedChild(3);	
        						glSurfaceView.requestRender();
                        }
                       return true;
                  }
            });        
      bok=(Button) findViewById(R.id.bok);
    }
   /**
    * Back on flipper child 0 closes the activity. On any other child it asks whether to save the
    * log. Other keys go to the default handling.
    */
   @Override
    public boolean onKeyDown(final int keyCode, KeyEvent msg)
    {
    	boolean result = true; 
    	
        if (keyCode== KeyEvent.KEYCODE_BACK) { 
        	if (flipper.getDisplayedChild()==0) {
        		finish();
        	}
        	else {
        	    AlertDialog.Builder builder = new AlertDialog.Builder (acontext);
	        		String s="Do you want to save logged data?"; 
        	        builder.setMessage(s)
        	        	.setCancelable(false)
        	            .setPositiveButton ("Yes", new DialogInterface.OnClickListener() {
        	                public void onClick(DialogInterface dialog, int id) {
                    			flipper.setDisplayedChild(0);
                    			String currentTime;
                            	// Saves under a Usbsensors folder in external storage, creating it
                            	// on first use.
                            	File folder = new File(Environment.getExternalStorageDirectory() +
                            	        "/Usbsensors");
                            	if (!folder.exists())
                            	        folder.mkdir();
                            	// The name has minute resolution, and FileWriter replaces an
                            	// existing file, so a second save in the same minute overwrites
                            	// the first.
                            	SimpleDateFormat df = new SimpleDateFormat("yy-MM-dd_HH_mm");
                                currentTime=df.format(new Date());
                            	final String filename = folder.toString() + "/" +currentTime
                            	        + ".csv";
                            	String line=String.format("%s,%s\n", "Nr_sec", "Value");
                                try {
                                	writer = new FileWriter(filename);
									writer.write(line);
	                                    // Writes one row per logged sample, numbered from 0.
	                                    for (int i=0;i<nrlog;i++){
	                                		// This undoes the stored shift. A stored 0.2 is
	                                		// written as 100*(0.2+1) = 120.0.
	                                		line=String.format("%d,%.01f\n", i,100.0*(loga[i]+1.0));
	                                		writer.write(line);  
	                                	}
	                                	writer.flush();
	                            		writer.close();															
								} catch (IOException e) {e.printStackTrace();
									// On failure the user sees a toast with the target path.
									Toast.makeText(acontext, "Saving failed: " + filename, Toast.LENGTH_LONG).show();}
        	                }
        	            })
        	
        	            .setNegativeButton("No", new DialogInterface.OnClickListener() {
        	                public void onClick(DialogInterface dialog, int id) {
                    			dialog.cancel();     
                    			flipper.setDisplayedChild(0);
        	                }
        	            });
        	        AlertDialog alert = builder.create();        	   	
        	        alert.show();
            		// This runs right after show, before the user answers. The screen returns to
            		// child 0 and logging stops at once, so Yes saves only what was logged up to
            		// the key press.
            		flipper.setDisplayedChild(0);
                	 islogging=false;
        	}	
            return true;  
         } 
        else { 
        	result = super.onKeyDown(keyCode, msg); 
        } 
    return result; 
    } 
    
    
    /**
     * The reader is stopped before the device is closed, then the activity finishes. Any pause
     * therefore ends this screen instead of resuming it later.
     */
    @Override
    protected void onPause() {
        super.onPause();
        stopIoManager();
        
        if (mSerialDevice != null) {
            try {
                mSerialDevice.close();
            } catch (IOException e) {
                // Ignore.
            }
            mSerialDevice = null;
        }
    	if (mcntdt!=null) {
    		mcntdt.cancel();
    	}
		finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mExecutor.shutdown();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Returns null when no supported device is present; the null branch below then shows "No
        // Sensor!!!".
        mSerialDevice = UsbSerialProber.acquire(mUsbManager);
        
        Log.d(TAG, "Resumed, mSerialDevice=" + mSerialDevice);
        if (mSerialDevice != null) {
            try {
                mSerialDevice.open();
                // The line runs at 19200 baud with 8 data bits.
                mSerialDevice.setParameters(19200, 8, 2, 0);
            } catch (IOException e) {
                Log.e(TAG, "Error setting up device: " + e.getMessage(), e);
                try {
                    mSerialDevice.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                mSerialDevice = null;
                // Returning here skips both the "No Sensor!!!" label and the configuration
                // request.
                return;
            }
        }
        if (mSerialDevice == null) {
        	namea.setText("No Sensor!!!");
        } else {
        	// The reader is started before the request is sent, so the reply is not missed.
        	onDeviceStateChange();
            lastcomm=(byte)0x52;	
        	nrrecv=0;
            sendcomm();
        }
    }

    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.i(TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    private void startIoManager() {
        if (mSerialDevice != null) {
            Log.i(TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(mSerialDevice, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    /**
     * Bytes arrive in chunks of any size and are appended until a parser's threshold is reached.
     * Bytes beyond the buffer's end are dropped.
     */
    private void updateReceivedData(byte[] data) {
       if (nrrecv==0) c=(char) data[0];
       for (int i=0;i<data.length ;i++){
			if (nrrecv>=recvbuffer.length) break;
			recvbuffer[nrrecv]=data[i];
			nrrecv++;
       }
   
    	// Needs at least 128 bytes, indexes 0 to 127. Every later chunk that arrives while
    	// lastcomm is still 0x52 parses the buffer again and replaces the timer.
    	if (lastcomm==(byte)0x52) if(nrrecv>127) { 
    		// Text fields sit at fixed offsets: 8-byte labels at 112 and 120, 16-byte names at 64,
    		// 80 and 96, and 8-byte units at 40, 48 and 56. Each is decoded with the default
    		// charset and trimmed.
    		byte tbuf[]=Arrays.copyOfRange(recvbuffer,112, 112+8);
    		String s=new String(tbuf);
    		bsel.setText(s.trim());
     		tbuf=Arrays.copyOfRange(recvbuffer,120, 120+8);
     		String s1=new String(tbuf);
    		bok.setText(s1.trim());     		
    		    selector=(byte) (recvbuffer[15]&0x0F);
    		    
    		 tbuf=Arrays.copyOfRange(recvbuffer,64, 64+16);
     		 String s2=new String(tbuf);
    		 namea.setText(s2.trim());
    		 tbuf=Arrays.copyOfRange(recvbuffer,80, 80+16);
      		 String s3=new String(tbuf);
    		 nameb.setText(s3.trim());
    		 tbuf=Arrays.copyOfRange(recvbuffer,96, 96+16);
      		 String s4=new String(tbuf);
    		 namec.setText(s4.trim());  		
    		   		            
    		 tbuf=Arrays.copyOfRange(recvbuffer,40, 40+8);
    		 String s5=new String(tbuf);   		    		
    		 minunit.setText(s5.trim());
    		 maxunit.setText(s5.trim());
    		 unita.setText(s5.trim());
    		    		            
    		 tbuf=Arrays.copyOfRange(recvbuffer,48, 48+8);
    		 String s6=new String(tbuf);
    		 unitb.setText(s6.trim());   
    		    		            
    		 tbuf=Arrays.copyOfRange(recvbuffer,56, 56+8);
    		 String s7=new String(tbuf);
    		 unitc.setText(s7.trim());
     		 // get min max lim
    		    		   
             short minl=(short) ((recvbuffer[24]&0xFF)+
	  							  (recvbuffer[25]&0xFF)*256);
             short maxl=(short) ((recvbuffer[26]&0xFF)+
							  (recvbuffer[27]&0xFF)*256);
             gmin=minl;
             gmax=maxl;
             nametop.setText((Integer.toString(gmin)+" ... "+Integer.toString(gmax)));
             maxlimit=maxl;
             minlimit=minl;
             // Ten labels span the range in nine steps. For a min of 0 and a max of 90, the step
             // is 10, and the labels read 90.0 down to 0.0.
             float step=(maxlimit-minlimit)/9;
             float curr=maxlimit;
             lab1.setText(String.format("%.01f",curr));
             curr=curr-step;
             lab2.setText(String.format("%.01f",curr));
             curr=curr-step;
             lab3.setText(String.format("%.01f",curr));
             curr=curr-step;
             lab4.setText(String.format("%.01f",curr));
             curr=curr-step;
             lab5.setText(String.format("%.01f",curr));
             curr=curr-step;
             lab6.setText(String.format("%.01f",curr));
             curr=curr-step;
             lab7.setText(String.format("%.01f",curr));
             curr=curr-step; 
             lab8.setText(String.format("%.01f",curr));
             curr=curr-step;
             lab9.setText(String.format("%.01f",curr));
             curr=curr-step;
            lab10.setText(String.format("%.01f",curr));
            curr=curr-step;

             numvalues=15;
             // 1024^2 squared and times 1024 gives 2^50 ms, about 35,000 years. In practice
             // onFinish is not reached, and the timer runs until cancelled.
             long tt=1024;
             tt=tt*tt;
             tt=(tt*tt*1024);
			pollint=0;
			timeron=false;
			// Polls once a second. timeron blocks a new request until a value reply clears it, and
			// pollint counts seconds with no reply: after more than 10 a timeout is shown and the
			// request is sent again each second. A later chunk of the config reply replaces the timer.
			if (mcntdt!=null) mcntdt.cancel();
			mcntdt=new CountDownTimer(tt, 1000) {
		        public void onTick(long millisUntilFinished) {
		        	pollint++;
		        	if (pollint>10) {namea.setText("TIMEOUT!!!"); timeron=false;}
		        	if (!timeron) {  
			 			timeron=true;
				        if (clhist) {
				        	  // After 0xFC the tick clears timeron, so the next tick sends a value
				        	  // request. lastcomm 12 makes updateReceivedData store any reply
				        	  // without parsing it.
				        	  byte[] buffer={(byte)0xfc};
			    			  lastcomm=12;
				              try {mSerialDevice.write(buffer, 1000);}
				              catch (IOException e) {e.printStackTrace();}  
				              clhist=false;
				              timeron=false;
				        } else {
		        			lastcomm=(byte)0x40;
				            nrrecv=0;
				            sendcomm();	
				        } 		           
		        	} 		    
		        }
		        public void onFinish() {
		        namea.setText("done!");
		        }
		     }.start();          
         }  //	lastcomm=82     
    	// Needs 15 bytes, five 3-byte values at offsets 0, 3, 6, 9 and 12: a, b, c, min and max.
    	if (lastcomm==(byte)0x40)  if(nrrecv>(numvalues-1)) {
    	int offs=0;
    	// get 1st value 
    	float d=getval(offs); offs+=3; 
    	fvala=d;
    	// Whole values print without decimals, so 120.0 shows as "120" and 46.6 as "46.6".
    	if (d==(int) d) vala.setText(String.format("%d",(int) d)); else vala.setText(String.format("%s",d));
        if (islogging) {
        		// Stored as -1 + d/100, so d=50 is stored as -0.5. The CSV export undoes this with
        		// 100*(x+1). loga starts at 10000 entries and doubles when full.
        		if (nrlog>=loga.length) loga=Arrays.copyOf(loga, loga.length*2);
        		loga[nrlog]=-1+0.01f*d;
        	    nrlog++;
        	    startindex=0;
        	    // The renderer sees the last 41 entries. With nrlog=50, startindex is 9 and
        	    // entries 9 to 49 are copied.
        	    if (nrlog>41) {
        	    	startindex=nrlog-41;
        	    }
                for (byte i=0;i<41;i++){
                	// Example: d=120 is stored as 0.2 and drawn as 0.27.
                	mRenderer.act40[i]=0.07f+loga[startindex+i];
                }       
                mRenderer.nrsample=mRenderer.nrsample+1;
                // nrsample counts drawn samples up to the 41-entry window.
                if (mRenderer.nrsample>41) mRenderer.nrsample=41;

    	   	 mRenderer.setAllBuffers();
    	   	 glSurfaceView.requestRender();
        } 
        
    	d=getval(offs);offs+=3; 
       	if (d==(int) d) valb.setText(String.format("%d",(int) d)); else valb.setText(String.format("%s",d));
    	d=getval(offs);offs+=3; 
       	if (d==(int) d) valc.setText(String.format("%d",(int) d)); else valc.setText(String.format("%s",d));
       	
       	
       	d=getval(offs);offs+=3;
       	fmin=d;	
       	if (d==(int) d) valmin.setText(String.format("%d",(int) d)); else valmin.setText(String.format("%s",d));
       	d=getval(offs);offs+=3;
          	fmax=d;
    	   	if (d==(int) d) valmax.setText(String.format("%d",(int) d)); else valmax.setText(String.format("%s",d));

       	// currcolor is 0 for a negative first value and 1 otherwise. lastcolor starts at 22, so
       	// the first reply always updates it.
       	currcolor=1;
       	if (fvala<0) currcolor=0;

       	if (currcolor!=lastcolor) {
        	lastcolor=currcolor;
       	}
             
       	// Clearing these lets the next tick send a new value request and restarts the timeout
       	// count.
       	timeron=false;
       	pollint=0;
    	}
    }
    /**
     * Poll timer. It is null until the first configuration reply is parsed, and is cancelled on
     * exit, in onPause and before being replaced.
     */
    CountDownTimer mcntdt;
}
