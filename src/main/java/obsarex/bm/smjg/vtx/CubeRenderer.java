/*
 * Draws a line graph of up to 41 samples with OpenGL ES 1.x, rotated in 3D, over two white axis
 * lines. onSurfaceCreated fills the shared index list 0..40. setAllBuffers then writes the act40
 * values into the y coordinates of vertexlist and packs vertices and indices into native-order
 * direct buffers. onDrawFrame draws from those buffers, so setAllBuffers must run after the
 * surface exists and after vertexlist and act40 are set, before any frame with nrsample of 2 or
 * more.
 */
package obsarex.bm.smjg.vtx;

import android.content.Context;
import android.opengl.GLSurfaceView;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class CubeRenderer implements GLSurfaceView.Renderer {

   private FloatBuffer mVertexBuffer = null;
   private FloatBuffer axVertexBuffer = null;
   
   private ShortBuffer mTriangleBorderIndicesBuffer = null;

   private int mNumOfTriangleBorderIndices = 0;

   /**
    * Rotation angles in degrees, applied each frame about X, then Y, then Z.
    */
   public float mAngleX = 0;
   public float mAngleY = 0;
   public float mAngleZ = 0;

   private float mPreviousX;
   private float mPreviousY;

   private Context mContext;
   private final float TOUCH_SCALE_FACTOR  = 0.6f;
   
   public CubeRenderer(Context context) {
       mContext = context;
   }
   
   
   /**
    * The axis draw uses only the first four vertices: a vertical segment and a horizontal segment
    * meeting at (-2.02, -1.01).
    */
   public float[] axlist = {-2.02f,-1.01f,0.0f,
		                    -2.02f, 1.01f,0.0f,
		                    -2.02f,-1.01f,0.0f,
		                     2.02f,-1.01f,0.0f,
		                    -2.02f,-1.01f,0.0f,
		                    -2.02f, 1.01f,0.0f,
		                    -2.02f,-1.01f,0.0f,
		                     2.02f,-1.01f,0.0f,
   };
   
   public float [] act40;

   /**
    * Number of sample points drawn in the strip; it must not exceed 41, the length of the index
    * buffer.
    */
   public int nrsample;

   
public void onDrawFrame(GL10 gl) {
    gl.glClear(GL10.GL_COLOR_BUFFER_BIT|GL10.GL_DEPTH_BUFFER_BIT);
    gl.glMatrixMode(GL10.GL_MODELVIEW);
    gl.glLoadIdentity();

    // Moves the scene 1.3 units back so it lies between the frustum's near plane at 1 and far
    // plane at 10.
    gl.glTranslatef(0, 0, -1.3f);
    gl.glRotatef(mAngleX, 1, 0, 0);
    gl.glRotatef(mAngleY, 0, 1, 0);
    gl.glRotatef(mAngleZ, 0, 0, 1);
    
    // A strip needs at least two points to form a line, so with fewer points the frame shows only
    // the cleared screen.
    if (nrsample<2){
    	return;
    }

    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, axVertexBuffer);
    gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
    gl.glLineWidth(1.5f);
    // GL_LINES pairs indices 0-1 and 2-3 into two separate segments.
    gl.glDrawElements(GL10.GL_LINES, 4, 
    		          GL10.GL_UNSIGNED_SHORT, mTriangleBorderIndicesBuffer);
    
    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, mVertexBuffer);
    gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0f);
    gl.glLineWidth(2.5f);
    
    // Reuses the identity indices, so sample i is vertex i; for example, nrsample 10 joins
    // vertices 0 to 9 in order.
    gl.glDrawElements(GL10.GL_LINE_STRIP, nrsample, 
              GL10.GL_UNSIGNED_SHORT, mTriangleBorderIndicesBuffer);

    
    
}

short[] trigborderindexlist;

public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    gl.glClearColor(0,0,0, 0);
    gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_NICEST);
    gl.glEnable(GL10.GL_DEPTH_TEST);
    gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

// Identity indices, shared by the axis draw and the graph draw.
trigborderindexlist = new short[41];

    for (byte ii=0;ii<41;ii++){
    	trigborderindexlist[ii]=ii;
    }    
    
}

public void onSurfaceChanged(GL10 gl, int width, int height) {
    gl.glViewport(0, 0, width, height);

    // For example, 1080 by 1920 gives 0.5625, which narrows the horizontal range to keep the
    // aspect ratio.
    final float ratio = (float) width / height;

    gl.glMatrixMode(GL10.GL_PROJECTION);
    gl.glLoadIdentity();
    gl.glFrustumf(-ratio, ratio, -1, 1, 1, 10);
    
}

public float[] vertexlist; 

/**
 * Each call allocates fresh direct buffers and replaces all three buffer fields.
 */
void setAllBuffers() {
    // a float has 4 bytes so we allocate for each coordinate 4 bytes
    ByteBuffer vertexByteBuffer = ByteBuffer.allocateDirect(vertexlist.length * 4);
    vertexByteBuffer.order(ByteOrder.nativeOrder());
    // Overwrites only the y of each of the 41 vertices, so vertexlist needs at least 123 floats
    // and act40 at least 41 values; the caller sets x and z.
    for (byte ii=0;ii<41;ii++) {
    	vertexlist[(ii*3)+1]=act40[ii];        	
    }
    
    // set all float into the buffer
    mVertexBuffer = vertexByteBuffer.asFloatBuffer();
    mVertexBuffer.position(0);
    mVertexBuffer.put(vertexlist);
    // Rewinds after the put so GL reads from the first vertex.
    mVertexBuffer.position(0);
    
    vertexByteBuffer = ByteBuffer.allocateDirect(axlist.length * 4);
    vertexByteBuffer.order(ByteOrder.nativeOrder());
    
    
    axVertexBuffer = vertexByteBuffer.asFloatBuffer();
    axVertexBuffer.position(0);
    axVertexBuffer.put(axlist);
    axVertexBuffer.position(0);           

    // short has 2 bytes so we allocate for each index 2 bytes
    mNumOfTriangleBorderIndices = trigborderindexlist.length;
    ByteBuffer indexByteBuffer =
                    ByteBuffer.allocateDirect(trigborderindexlist.length * 2);
    indexByteBuffer.order(ByteOrder.nativeOrder());
    // set all indices into the buffer
    mTriangleBorderIndicesBuffer = indexByteBuffer.asShortBuffer();
    mTriangleBorderIndicesBuffer.put(trigborderindexlist);
    mTriangleBorderIndicesBuffer.position(0);
            
}





}
