/*
 * Wraps an Android Bitmap so it can pass through Java serialization and be written to files, and
 * offers static helpers that decode bitmaps from resources, byte arrays or a URL. writeObject
 * stores the bitmap as PNG bytes and readObject decodes them back, so the bitmap is the object's
 * only state. saveAsJpeg and saveAsPng both go through saveAs at quality 100. getBitmapFromURL
 * passes the downloaded bytes to getBitmapFromByte and reports the bitmap, or any decode failure,
 * to a delegate together with the requested URL.
 */
package com.tellalix.mvolveappcore;

import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;

import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class MMBitmap
    implements Serializable
{    
    /**
     * Callback pair for getBitmapFromURL; both methods receive the requested URL, so one delegate
     * can tell several downloads apart.
     */
    public interface MMBitmapDocumentInterface
    {
        public void onSucess(Bitmap bitmap, byte[] imageData,String url);
        public void onFailure(String message,String url);
    }
    
    private static final long serialVersionUID = 4783787603329235679L;
    
    private Bitmap _bitmap = null;
    
    public  MMBitmap ()
    {
        super ();
    }
    
    public MMBitmap (Bitmap bitmap)
    {
        super ();
        _bitmap = bitmap;
    }
    
    public Bitmap getBitmap ()
    {
        return _bitmap;
    }
    
    public void setBitmap (Bitmap bitmap)
    {
        _bitmap = bitmap;
    }
    
    /**
     * The file at path is created or truncated before compress runs, and the finally block closes
     * the stream even when compress throws, for example when no bitmap is set.
     */
    protected void saveAs (String path, CompressFormat format)
            throws IOException, SecurityException
    {
        FileOutputStream fileOutputStream = new FileOutputStream (path);
        try
        {
            _bitmap.compress (format, 100, fileOutputStream);
        }
        finally
        {
            fileOutputStream.close ();
        }
    }
    
    public void saveAsJpeg (String path)
        throws IOException, SecurityException
    {
        saveAs (path, CompressFormat.JPEG);
    }
    
    public void saveAsPng (String path)
            throws IOException, SecurityException
    {
        saveAs (path, CompressFormat.PNG);
    }
    
    private void readObject (ObjectInputStream objectInputStream)
            throws IOException, ClassNotFoundException
    {
        _bitmap = BitmapFactory.decodeStream (objectInputStream);
    }
    
    /**
     * Writes only the PNG bytes and no default field data, so the stream form of an MMBitmap is
     * exactly what readObject decodes.
     */
    private void writeObject (ObjectOutputStream objectOutputStream)
            throws IOException
    {
        _bitmap.compress (CompressFormat.PNG, 100, objectOutputStream);
    }
    
    /**
     * Keeps the aspect ratio by fixing the shorter side. A 200x400 bitmap with width 100 becomes
     * 100x200, and the height argument is unused. A 400x200 bitmap with height 100 becomes
     * 200x100, and the width argument is unused. A square bitmap takes the second branch and comes
     * out height by height.
     */
    public static Bitmap scaledBitmap (Bitmap bitmap, int width, int height)
    {
        float bitmapWidth = bitmap.getWidth ();
        float bitmapHeight = bitmap.getHeight ();
        
        int scaledWidth = width;
        int scaledHeight = height;
        if (bitmapWidth < bitmapHeight)
            scaledHeight = (int) (bitmapHeight / bitmapWidth * width);
        else
            scaledWidth = (int) (bitmapWidth / bitmapHeight * height);
        
        return Bitmap.createScaledBitmap (bitmap, scaledWidth, scaledHeight,
                false);
    }
    
    public static Bitmap scaledBitmapFromResource (int resource, int width,
            int height)
    {
        return scaledBitmap (
                BitmapFactory.decodeResource (MMApplication
                        .getMMApplication ().getResources (), resource),
                width, height);
    }
    
    /**
     * The name is looked up as a drawable of the application's package, and getIdentifier gives 0
     * for an unknown name.
     */
    public static Bitmap scaledBitmapFromResource (String name, int width,
            int height)
    {
        MMApplication mmApplication = MMApplication.getMMApplication ();
        int resourceId = mmApplication.getResources ().getIdentifier (name,
                "drawable", mmApplication.getPackageName ());
        return scaledBitmapFromResource (resourceId, width, height);
    }

    public static Bitmap getBitmapFromByte(byte[] imageData)    
    {    
        return BitmapFactory.decodeByteArray(imageData, 0, imageData.length); 
    }
    
    public static void getBitmapFromURL (final String url,
            final MMBitmapDocumentInterface delegate) {
        MMASIHTTPManager.get (url, new BinaryHttpResponseHandler () {
            public void onFailure (Throwable error, byte[] content) {
                delegate.onFailure (error.toString (), url);
            }
            
            // A decode exception and data that decodes to null both go through this handler's own
            // onFailure, so the delegate gets the error text and the URL in either case.
            public void onSuccess (byte[] imageData) {
                Bitmap bitmap;
                try
                {
                    bitmap = getBitmapFromByte (imageData);
                }
                catch (Exception e)
                {
                    onFailure (e, imageData);
                    return;
                }
                // Data that is no image decodes to null
                if (bitmap == null)
                    onFailure (new IOException ("The data is not an image"), imageData);
                else
                    delegate.onSucess (bitmap, imageData, url);
            }
        });
    }
    
}
