/*
 * Keeps objects, images and raw files in two tiers keyed by string: an in-memory map, and a
 * storage directory holding one file per entry plus a serialized map from each key to a value
 * string. The value acts as a version tag: a stored entry is returned only when asked for with the
 * same value, and storing the same value again writes nothing. start must run first, because it
 * chooses the directory, loads the maps and schedules optimize on a daemon timer; before that,
 * most methods only log an error. Writers synchronize on the class and save the map file after
 * each change.
 */
package com.tellalix.mvolveappcore;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class MMCache
{
    public static final int DEFAULT_CACHE_DAYS = 7;                // 7 days
    public static final int DEFAULT_CACHE_SIZE = 10 * 1024 * 1024; // 10 MB
    public static final int DEFAULT_CACHE_OPTIMIZE_FREQUENCY = 600000; // 10
                                                                       // MIN;
    
    private static final String MM_CACHE_NAME = "Cache";
    /**
     * Used both as the name of the temporary folder under the app's files directory and as the
     * prefix of each file in it, giving TEMP/TEMP.<key>.
     */
    private static final String MM_TEMP_NAME = "TEMP";
    
    /**
     * Non-null only after start; isStarted treats it as the cache's started flag, and
     * getTemporaryDir reads the files directory from it.
     */
    protected static Context _context = null;
    /**
     * Both limits are enforced by optimizeSize, and a value of zero or less turns that check off.
     */
    protected static int _maxDays = DEFAULT_CACHE_DAYS;
    protected static int _maxSize = DEFAULT_CACHE_SIZE;
    protected static Timer _timer = null;
    
    /**
     * Set by start to <cache dir>/Cache. The folder holds the map file, named Cache, and one
     * Cache.<key> file per entry, so optimizeOrphanFiles can tell them apart by the dot.
     */
    protected static String _permanentDir = null;
    protected static String getPermanentDir ()
    {
        return _permanentDir;
    }
    
    protected static String getPermanentFile ()
    {
        return getPermanentDir () + "/" + MM_CACHE_NAME;
    }
    
    /**
     * For key avatar42 this gives <dir>/Cache.avatar42; the key goes into the file name unchanged.
     */
    protected static String getPermanentFileForKey (String key)
    {
        return getPermanentDir () + "/" + MM_CACHE_NAME + "." + key;
    }
    
    public static boolean isStarted ()
    {
        return (_context != null);
    }
    
    /**
     * Uses the defaults: 7 days, 10 MB, and an optimization pass every 600000 ms.
     */
    public synchronized static void start (Context context)
    {
        MMCache.start (context, DEFAULT_CACHE_DAYS,DEFAULT_CACHE_SIZE,DEFAULT_CACHE_OPTIMIZE_FREQUENCY);
    }
    /**
     * Start cache
     * @param context : application context
     * @param maxDays : # of days to keep objects
     * @param maxSize : max size
     * @param frequency : optimization run frequency
     */
    public synchronized static void start (Context context, int maxDays, int maxSize, int frequency)
    {
        // A second call keeps the first call's settings and only logs an error.
        if (!MMCache.isStarted ())
        {
            _context = context;
            _maxDays = maxDays;
            _maxSize = maxSize;
            
            File cacheDir = null;
            // Without mounted external storage, the app's internal cache directory is used.
            if (!Environment.getExternalStorageState ().equals (
                    Environment.MEDIA_MOUNTED))
            {
                cacheDir = _context.getCacheDir ();
            }
            else
            {
                // API 8 and after only
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
                {
                    cacheDir = new File (Environment
                            .getExternalStorageDirectory ().getAbsolutePath ()
                            + "/"
                            + MMString.writablePath (MMApplication
                                    .getMMApplicationName ()));
                    cacheDir.mkdirs ();
                }
                else
                {
                    cacheDir = _context.getExternalCacheDir ();
                }
            }
            
            // Did the context return a null directory for the Cache?
            if (cacheDir == null) {
                cacheDir = new File (Environment
                        .getExternalStorageDirectory ().getAbsolutePath ()
                        + "/"
                        + MMString.writablePath (MMApplication
                                .getMMApplicationName ()));
                cacheDir.mkdirs ();
            }
            
            // Permanent files go into a Cache subfolder of the chosen directory, so emptyPermanent
            // can delete and recreate that folder on its own.
            _permanentDir = cacheDir.getAbsolutePath () + "/" + MM_CACHE_NAME;
            try
            {
                // Do we have a broken file?
                File cache = new File (getPermanentDir ());
                if (!cache.isDirectory ())
                    cache.delete ();
                // Did we just install for the first time?
                if (!cache.exists ())
                    cache.mkdirs ();
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
            
            // On a first start, a missing or unreadable map file leaves _permanent null, so an
            // empty map replaces it; the in-memory tier always starts empty.
            if (!loadPermanent ())
                _permanent = new MMCachePermanentMap ();
            _temporary = new MMCacheTemporaryMap ();
            
            // A daemon timer does not keep the JVM from exiting. The timer is created even when
            // frequency is zero or negative, but then nothing is scheduled on it.
            _timer = new Timer (true);
            if (frequency > 0)
            {
                // The first pass comes one period after start and then every period: with the
                // default 600000 ms, at 10, 20 and 30 minutes.
                _timer.schedule (new TimerTask ()
                {
                    @Override
                    public void run ()
                    {
                        optimize ();
                    }
                }, frequency, frequency);
            }
            
            MMLog.i (MMCache.class.getSimpleName (), "Cache file = "
                    + getPermanentFile () + " (" + _maxSize + " bytes, "
                    + _maxDays + " days, " + frequency + " ms)");
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache already started");
        }
    }

    /**
     * Runs only when some MMCache instance is garbage collected, yet it clears the static state
     * shared by all callers. After it runs, isStarted returns false and start can run again.
     */
    @Override
    protected void finalize ()
    {
        _context = null;
        _permanent = null;
        _temporary = null;
        if (_timer != null)
            _timer.cancel ();
    }
    
    /**
     * Reads back only the types the cache holds: the framework's and its applications' own classes
     * (com.tellalix) and those of java.lang and java.util, or arrays of them. The files can lie on
     * storage that other apps write, and any other class is refused before it is made.
     */
    static class MMCacheInputStream extends ObjectInputStream
    {
        MMCacheInputStream (InputStream in) throws IOException
        {
            super (in);
        }

        @Override
        protected Class<?> resolveClass (ObjectStreamClass desc)
                throws IOException, ClassNotFoundException
        {
            // Object-array names lose their leading brackets and L, so [Ljava.lang.String; is
            // checked as java.lang.String; and passes. Primitive arrays such as [B keep the
            // bracket and pass on it. The map file's classes also pass, since the map is a nested
            // class under com.tellalix and its entries are Strings.
            String name = desc.getName ().replaceFirst ("^\\[+L", "");
            if (name.startsWith ("[") || name.startsWith ("java.lang.")
                    || name.startsWith ("java.util.") || name.startsWith ("com.tellalix."))
                return super.resolveClass (desc);
            throw new InvalidClassException (desc.getName (), "not a type the cache holds");
        }
    }

    /**
     * Maps every key of the permanent tier to its value tag; savePermanent writes this map to the
     * map file.
     */
    protected static MMCachePermanentMap _permanent = null;
    /**
     * Reads the map file through MMCacheInputStream. A missing file, a refused class or a map of
     * another type is caught and printed, and the result tells whether _permanent is now set. On a
     * later call a failed read leaves the earlier map in place, so true does not prove that the
     * file was read.
     */
    @SuppressWarnings ("unchecked")
    protected synchronized static boolean loadPermanent ()
    {
        try
        {
            ObjectInputStream in = new MMCacheInputStream (
                    new FileInputStream (getPermanentFile ()));
            _permanent = (MMCachePermanentMap) in.readObject ();
            in.close ();
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
        return (_permanent != null);
    }
    
    /**
     * Overwrites the map file with the whole current map and returns false on any exception; none
     * of the calls shown use the result.
     */
    protected synchronized static boolean savePermanent ()
    {
        boolean status = true;
        try
        {
            ObjectOutputStream out = new ObjectOutputStream (
                    new FileOutputStream (getPermanentFile ()));
            out.writeObject (_permanent);
            out.close ();
        }
        catch (Exception e)
        {
            e.printStackTrace ();
            status = false;
        }
        return status;
    }
    
    /**
     * Maps each key to an object for the in-memory tier. It is never saved, so its content lasts
     * only while the process lives, and start always replaces it with an empty map.
     */
    protected static MMCacheTemporaryMap _temporary = null;
    
    /**
     * Lives under the app's internal files directory rather than the cache directory, and needs
     * _context from start.
     */
    protected static String getTemporaryDir ()
    {
        return _context.getFilesDir ().getAbsolutePath () + "/" + MM_TEMP_NAME;
    }
    
    
    protected static String getTemporaryFileForKey (String key)
    {
        return getTemporaryDir () + "/" + MM_TEMP_NAME + "." + key;
    }
    
    /**
     * Order matters: stray files are dropped before keys are checked against files, and only then
     * are age and size pruned. Each step takes the class lock separately, so other callers may run
     * between steps.
     */
    protected static void optimize ()
    {
        optimizeOrphanFiles ();
        optimizeOrphanKeys ();
        optimizeSize ();
    }
    
    /**
     * The map file, named Cache with no dot, has a single name part and is kept; a file such as
     * Cache.logo is deleted when logo is not a key in the map.
     */
    protected synchronized static void optimizeOrphanFiles ()
    {
        try
        {
            File cache = new File (getPermanentDir ());
            for (File orphan : cache.listFiles ())
            {
                String[] components = MMString.split (orphan.getName (),
                        ".");
                String value = ((components.length > 1)
                        && components[0].equals (MM_CACHE_NAME)) ? components[1]
                        : null;
                if ((value != null) && (_permanent.get (value) == null))
                {
                    MMLog.i (MMCache.class.getSimpleName (), "Orphan file ["
                            + orphan.getName () + "] deleted");
                    orphan.delete ();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }
    
    /**
     * Keys whose Cache.<key> file no longer exists are dropped, and the map is saved once after
     * the loop.
     */
    protected synchronized static void optimizeOrphanKeys ()
    {
        try
        {
            // Iterate over a copy since keys are removed inside the loop
            for (String key : new ArrayList<String> (_permanent.keySet ()))
            {
                File orphan = new File (getPermanentFileForKey (key));
                if (!orphan.exists ())
                {
                    MMLog.i (MMCache.class.getSimpleName (),
                            "Orphan key [" + key + "] deleted");
                    _permanent.remove (key);
                }
            }
            savePermanent ();
        }
        catch (Exception e)
        {
            e.printStackTrace ();
        }
    }
    
    /**
     * Age is pruned first. If the directory still exceeds _maxSize, every entry older than one day
     * goes, and if that is not enough the whole permanent tier is emptied. With the 10 MB limit,
     * for example, 12 MB left after the 7-day pass and 11 MB after the 1-day pass lead to
     * emptyPermanent.
     */
    protected synchronized static void optimizeSize ()
    {
        if (_maxDays > 0)
            removeOldersThan (_maxDays);
        if (_maxSize > 0)
        {
            if (size () > _maxSize)
            {
                removeOldersThan (1);
                if (size () > _maxSize)
                    emptyPermanent ();
            }
        }
        savePermanent ();
    }
    
    /**
     * Measures the permanent directory through MMFile.directorySize; in-memory objects are not
     * counted, and the result is 0 before start.
     */
    public static long size ()
    {
        long size = 0;
        if (isStarted ())
        {
            size = MMFile.directorySize (getPermanentDir ());
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
        return size;
    }
    
    /**
     * Not synchronized itself, so each half takes the class lock separately.
     */
    public static void empty ()
    {
        emptyPermanent ();
        emptyTemporary ();
    }
    
    /**
     * Deletes every file, the map file included, recreates the empty folder, and then writes a
     * fresh empty map file through savePermanent.
     */
    public synchronized static void emptyPermanent ()
    {
        if (isStarted ())
        {
            try
            {
                File cache = new File (getPermanentDir ());
                for (File file : cache.listFiles ())
                    file.delete ();
                cache.delete ();
                cache.mkdirs ();
                _permanent.clear ();
                savePermanent ();
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
    }
    
    /**
     * Clears only the in-memory map; files in the TEMP folder stay.
     */
    public synchronized static void emptyTemporary ()
    {
        if (isStarted ())
        {
            try
            {
                _temporary.clear ();
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
    }
    
    public synchronized static void removeOldersThan (int days)
    {
        if (isStarted ())
        {
            try
            {
                // The 24L keeps the product in long arithmetic: 30 days is 2,592,000,000 ms,
                // beyond the int maximum of 2,147,483,647.
                long lastTime = System.currentTimeMillis () - (24L * 60 * 60
                        * 1000 * days);
                // Iterate over a copy since keys are removed inside the loop
                for (String key : new ArrayList<String> (_permanent.keySet ()))
                {
                    File cache = new File (getPermanentFileForKey (key));
                    // Age is judged by the file's last-modified time, so a key whose file is
                    // missing is left for optimizeOrphanKeys.
                    if (cache.exists () && (cache.lastModified () < lastTime))
                    {
                        // Removes both tiers for the key, and removePermanentForKey already saves
                        // the map for each key removed.
                        removeForKey (key);
                        MMLog.i (MMCache.class.getSimpleName (), "OlderThan("
                                + days + ") file [" + cache.getName ()
                                + "] deleted");
                    }
                }
                savePermanent ();
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
    }
    
    /**
     * Not synchronized as a whole: the permanent part takes the class lock and the temporary part
     * does not.
     */
    public static void removeForKey (String key)
    {
        removePermanentForKey (key);
        removeTemporaryForKey (key);
    }
    
    /**
     * A key that is absent is not an error: the file check and the map removal do nothing, and the
     * map is still saved.
     */
    public synchronized static void removePermanentForKey (String key)
    {
        if (isStarted ())
        {
            try
            {
                File file = new File (getPermanentFileForKey (key));
                if (file.exists ())
                    file.delete ();
                _permanent.remove (key);
                savePermanent ();
                MMLog.i (MMCache.class.getSimpleName (),
                        "Permanent object removed for key [" + key + "]");
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
    }
    
    public static void removeTemporaryForKey (String key)
    {
        if (isStarted ())
        {
            try
            {
                _temporary.remove (key);
                MMLog.i (MMCache.class.getSimpleName (),
                        "Temporary object removed for key [" + key + "]");
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
    }

    /**
     * Returns the stored value tag, or null when the key is absent or the cache is not started; no
     * file is read.
     */
    public static String getValueForKey (String key)
    {
        String val = null;
        if (isStarted ())
        {
            val = _permanent.get (key);
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
        return val;
    }

    /**
     * The in-memory tier is checked by key alone, so a hit there is returned whatever value is
     * passed. Only on a miss is the value compared, and a permanent hit is copied into memory for
     * the next call.
     */
    public static Object getObject (String key, String value)
    {
        Object object = getTemporaryObject (key);
        if ((object == null) && (object = getPermanentObject (key, value)) != null)
            putTemporaryObject (object, key);
        return object;
    }

    /**
     * The permanent write is skipped when the stored value already equals value, while the
     * in-memory copy is always replaced.
     */
    public static void putObject (Serializable object, String key, String value)
    {
        putPermanentObject (object, key, value);
        putTemporaryObject (object, key);
    }

    /**
     * removeForKey clears the stored value first, so the permanent file is rewritten even when
     * value is unchanged; the other RemovingBefore methods follow the same pattern.
     */
    public static void putObjectRemovingBefore (Serializable object, String key, String value)
    {
        removeForKey (key);
        putObject (object, key, value);
    }

    public static Object getPermanentObject (String key, String value)
    {
        Object object = null;
        if (isStarted ())
        {
            try
            {
                // Returns null unless a non-empty value is stored and equals value: with logo
                // stored under v1, asking for v2 gives null without reading the file.
                String currentValue = _permanent.get (key);
                if (!MMString.isEmpty (currentValue)
                        && currentValue.equals (value))
                {
                    String path = getPermanentFileForKey (key);
                    // Reads through MMCacheInputStream, so only allowed classes are built; any
                    // read or class failure is caught and yields null.
                    ObjectInputStream in = new MMCacheInputStream (new FileInputStream (
                            path));
                    object = in.readObject ();
                    in.close ();
                    MMLog.i (MMCache.class.getSimpleName (),
                            "Permanent object [" + path
                                    + "] retrieved for key [" + key
                                    + "] and value [" + value + "]");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
        return object;
    }

    /**
     * Writes the object to its own file with plain Java serialization, so an MMBitmap is stored as
     * PNG bytes through its writeObject.
     */
    public synchronized static void putPermanentObject (
            Serializable object, String key, String value)
    {
        if (isStarted ())
        {
            try
            {
                String currentValue = _permanent.get (key);
                // Example: with logo stored under v1, putting v2 deletes Cache.logo, records v2
                // and writes a new file; putting v2 again writes nothing.
                if (MMString.isEmpty (currentValue) || !currentValue.equals (value))
                {
                    removePermanentForKey (key);
                    // The key is recorded before the file is written, so the catch below can
                    // remove it again when writing fails.
                    _permanent.put (key, value);
                    String path = getPermanentFileForKey (key);
                    ObjectOutputStream out = new ObjectOutputStream (
                            new FileOutputStream (path));
                    out.writeObject (object);
                    out.close ();
                    savePermanent ();
                    MMLog.i (MMCache.class.getSimpleName (),
                            "Permanent object [" + path + "] cached for key [" + key 
                                    + "] and value [" + value + "]");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
                // A key whose object could not be written is not kept
                removePermanentForKey (key);
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
    }

    public static void putPermanentObjectRemovingBefore (Serializable object,
            String key, String value)
    {
        removePermanentForKey (key);
        putPermanentObject (object, key, value);
    }

    /**
     * The value is not involved here; a miss or an exception gives null.
     */
    public static Object getTemporaryObject (String key)
    {
        Object object = null;
        if (isStarted ())
        {
            try
            {
                if ((object = _temporary.get (key)) != null)
                {
                    MMLog.i (MMCache.class.getSimpleName (),
                            "Temporary object retrieved for key [" + key + "]");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
        return object;
    }

    /**
     * HashMap.put replaces any earlier object stored for the same key.
     */
    public static void putTemporaryObject (Object object, String key)
    {
        if (isStarted ())
        {
            try
            {
                _temporary.put (key, object);
                MMLog.i (MMCache.class.getSimpleName (),
                        "Temporary object cached for key [" + key + "]");
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
    }

    public static void putTemporaryObjectRemovingBefore (Object object, String key)
    {
        removeTemporaryForKey (key);
        putTemporaryObject (object, key);
    }

    /**
     * Goes through getObject, so an in-memory hit is returned before the permanent value is
     * compared.
     */
    public static Bitmap getImage (String key, String value)
    {
        MMBitmap image = getMMBitmap (key, value);
        return (image != null)?image.getBitmap ():null;
    }

    public static void putImage (Bitmap bitmap, String key, String value)
    {
        // A null bitmap is ignored. Others are wrapped because the permanent tier serializes the
        // MMBitmap, which writes the bitmap as PNG.
        if (bitmap != null)
            putMMBitmap (new MMBitmap (bitmap), key, value);
    }

    public static void putImageRemovingBefore (Bitmap bitmap,
            String key, String value)
    {
        removeForKey (key);
        putImage (bitmap, key, value);
    }

    public static Bitmap getPermanentImage (String key, String value)
    {
        MMBitmap image = getPermanentMMBitmap (key, value);
        return (image != null)?image.getBitmap ():null;
    }

    public static void putPermanentImage (Bitmap bitmap, String key, String value)
    {
        if (bitmap != null)
            putPermanentMMBitmap (new MMBitmap (bitmap), key, value);
    }

    public static void putPermanentImageRemovingBefore (Bitmap bitmap,
            String key, String value)
    {
        removePermanentForKey (key);
        putPermanentImage (bitmap, key, value);
    }
    
    /**
     * putTemporaryImage stores the bare Bitmap, hence the two forms handled here; a missing key
     * yields null.
     */
    public static Bitmap getTemporaryImage (String key)
    {
        // putImage and getImage keep the bitmap wrapped in an MMBitmap
        Object image = getTemporaryObject (key);
        return (image instanceof MMBitmap) ? ((MMBitmap) image).getBitmap () : (Bitmap) image;
    }

    public static void putTemporaryImage (Bitmap bitmap, String key)
    {
        putTemporaryObject (bitmap, key);
    }

    public static void putTemporaryImageRemovingBefore (Bitmap bitmap,
            String key)
    {
        removeTemporaryForKey (key);
        putTemporaryImage (bitmap, key);
    }

    /**
     * Takes the image from either tier through getImage and writes it as PNG. Returns true only
     * when a bitmap was found and written, and false on a miss, on any exception, or before start.
     */
    public static boolean putImageToFile (String path, String key, String value)
    {
        if (isStarted ())
        {
            try
            {
                Bitmap bitmap = getImage (key, value);
                if (bitmap != null)
                {
                    MMBitmap mmBitmap = new MMBitmap (bitmap);
                    mmBitmap.saveAsPng (path);
                    MMLog.i (MMCache.class.getSimpleName (), "Image put to file ["
                            + path + "] for key [" + key + "] and value ["
                            + value + "]");
                    return true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
        return false;
    }

    public static MMBitmap getMMBitmap (String key, String value)
    {
        return (MMBitmap)getObject (key, value);
    }

    public static void putMMBitmap (MMBitmap bitmap, String key, String value)
    {
        putObject (bitmap, key, value);
    }

    public static void putMMBitmapRemovingBefore (MMBitmap mmBitmap,
            String key, String value)
    {
        removeForKey (key);
        putMMBitmap (mmBitmap, key, value);
    }

    public static MMBitmap getPermanentMMBitmap (String key, String value)
    {
        return (MMBitmap)getPermanentObject (key, value);
    }

    public static void putPermanentMMBitmap (MMBitmap mmBitmap,
            String key, String value)
    {
        putPermanentObject (mmBitmap, key, value);
    }

    public static void putPermanentMMBitmapRemovingBefore (
            MMBitmap mmBitmap, String key, String value)
    {
        removePermanentForKey (key);
        putPermanentMMBitmap (mmBitmap, key, value);
    }

    public static MMBitmap getTemporaryMMBitmap (String key)
    {
        return (MMBitmap)getTemporaryObject (key);
    }

    public static void putTemporaryMMBitmap (MMBitmap mmBitmap, String key)
    {
        putTemporaryObject (mmBitmap, key);
    }

    public static void putTemporaryMMBitmapRemovingBefore (
            MMBitmap mmBitmap, String key)
    {
        removeTemporaryForKey (key);
        putTemporaryMMBitmap (mmBitmap, key);
    }

    /**
     * Writes the cached MMBitmap itself rather than wrapping its bitmap anew; the return value
     * follows the same rules as putImageToFile.
     */
    public static boolean putMMBitmapToFile (String path, String key, String value)
    {
        if (isStarted ())
        {
            try
            {
                MMBitmap mmBitmap = getMMBitmap (key, value);
                if (mmBitmap != null)
                {
                    mmBitmap.saveAsPng (path);
                    MMLog.i (MMCache.class.getSimpleName (),
                            "MMBitmap put to file [" + path + "] for key ["
                                    + key + "] and value [" + value + "]");
                    return true;
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
        return false;
    }

    
    /**
     * Gives the path only when the stored value matches; whether the file still exists is not
     * checked.
     */
    public static String getPermanentFile (String key, String value)
    {
        String path = null;
        if (isStarted ())
        {
            try
            {
                String currentValue = _permanent.get (key);
                if (!MMString.isEmpty (currentValue)
                        && currentValue.equals (value))
                {
                    path = getPermanentFileForKey (key);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
        return path;
    }

    /**
     * Unlike the path variant, it always replaces the entry, even when the stored value already
     * equals value.
     */
    public synchronized static void putPermanentFile (byte[] file, String key,
            String value)
    {
        if (isStarted ())
        {
            try
            {
                removePermanentForKey (key);
                _permanent.put (key, value);
                File destFile = new File (getPermanentFileForKey (key));
                FileOutputStream out = new FileOutputStream (destFile);
                out.write (file);
                out.close ();
                savePermanent ();
                MMLog.i (MMCache.class.getSimpleName (), "Permanent file ["
                        + destFile + "] cached for key [" + key + "] and value ["
                        + value + "]");
            }
            catch (Exception e)
            {
                e.printStackTrace ();
                // A key whose file could not be written is not kept
                removePermanentForKey (key);
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
    }

    /**
     * A successful rename moves the source, so nothing remains at path afterwards; after the copy
     * fallback, the source stays in place.
     */
    public static synchronized void putPermanentFile (String path, String key,
            String value)
    {
        if (isStarted ())
        {
            try
            {
                // If the same value is already cached, do nothing, else replace the corresponding cache
                String currentValue = _permanent.get (key);
                if (MMString.isEmpty (currentValue) || !currentValue.equals (value))
                {
                    removePermanentForKey (key);
                    _permanent.put (key, value);
                    File srcFile = new File (path);
                    File destFile = new File (getPermanentFileForKey (key));
                    // Across file systems a rename fails: the file is copied instead
                    if (!srcFile.renameTo (destFile))
                    {
                        // The whole source file is read into memory by MMFile.asBytes before it is
                        // written.
                        FileInputStream in = new FileInputStream (srcFile);
                        FileOutputStream out = new FileOutputStream (destFile);
                        out.write (MMFile.asBytes (in));
                        out.close ();
                        in.close ();
                    }
                    savePermanent ();
                    MMLog.i (MMCache.class.getSimpleName (),
                            "Permanent file [" + path + "] cached for key [" + key 
                                    + "] and value [" + value + "]");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
    }

    /**
     * Reads the whole stream into memory before writing, and does not close the stream.
     */
    public static void putPermanentFile (InputStream in, String key, String value)
    {
        if (isStarted ())
        {
            try
            {
                putPermanentFile (MMFile.asBytes (in), key, value);
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
    }

    public static void putPermanentFileRemovingBefore (byte[] file, String key,
            String value)
    {
        // Unlike putPermanentFile alone, this also drops any in-memory object stored for the key.
        removeForKey (key);
        putPermanentFile (file, key, value);
    }

    public static void putPermanentFileRemovingBefore (String path, String key,
            String value)
    {
        removeForKey (key);
        putPermanentFile (path, key, value);
    }

    public static void putPermanentFileRemovingBefore (InputStream in, String key,
            String value)
    {
        removeForKey (key);
        putPermanentFile (in, key, value);
    }

    /**
     * Only builds the TEMP/TEMP.<key> path for a caller to write to, and returns null for an empty
     * key.
     */
    public static String getTemporaryFile (String key)
    {
        return (MMString.isEmpty (key))?(null):(getTemporaryFileForKey (key));
    }
    
    /**
     * Deletes only the TEMP file; the in-memory map is untouched.
     */
    public static void deleteTemporaryFile (String key)
    {
        if (isStarted ())
        {
            try
            {
                if (!MMString.isEmpty (key))
                {
                    File file = new File (getTemporaryFileForKey(key));
                    if (file.exists ())
                    {
                        file.delete ();
                        MMLog.i (MMCache.class.getSimpleName (),
                                "Temporary file ["+file+"] deleted for key ["+key+"]");
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace ();
            }
        }
        else
        {
            MMLog.e (MMCache.class.getSimpleName (),
                    "MMCache must be started first (use MMCache.start(max,size,frequebcy)");
        }
    }
    
    /**
     * Moves a file the caller wrote at getTemporaryFile(key) into the permanent tier under the
     * same key, then deletes whatever is left at the temporary path. After a successful rename
     * nothing is left there. If value already matches, nothing is moved and the temporary file is
     * simply deleted.
     */
    public static void putTemporaryFile (String key, String value)
    {
        putPermanentFile (getTemporaryFileForKey(key), key, value);
        deleteTemporaryFile (key);
    }

    /**
     * An instance method, unlike the rest. It gives 0 when the key has no value, and
     * File.lastModified also gives 0 for a missing file.
     */
    long getPermanentObjectDateTime(String key)
    {
        long value=0;
        if (getValueForKey (key) != null)
        {
            value = new File (getPermanentFileForKey (key)).lastModified ();
        }
        return value;
    }

    /**
     * File.length likewise gives 0 when the file is missing.
     */
    long getPermanentObjectSize (String key)
    {
        long value=0;
        if (getValueForKey (key) != null)
        {
            value = new File(getPermanentFileForKey(key)).length();
        }
        return value;
    }

    /**
     * The value is unused, and the path is returned whether or not anything is stored for the key.
     */
    public static String getPermanentObjectPath (String key, String value)
    {
        return getPermanentFileForKey (key);
    }

    /**
     * Its class name falls under com.tellalix, which MMCacheInputStream allows. The fixed
     * serialVersionUID lets the map file be read back as long as the class stays compatible.
     */
    protected static class MMCachePermanentMap extends HashMap<String,String>
    {
        private static final long serialVersionUID = -5477081640906312250L;
    }

    /**
     * Can hold any Object, bare Bitmaps included, because this map is never serialized.
     */
    protected static class MMCacheTemporaryMap extends HashMap<String,Object>
    {
        private static final long serialVersionUID = 2657118867826735026L;
    }
}
