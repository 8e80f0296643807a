/*
 * Gives applications a handle onto one region of a shared in-memory cache. The static factory
 * methods first make sure the cache service is running, may create the region and its
 * slash-separated sub-regions, and return a CacheAccess bound to a region name. Each instance
 * resolves its region's CacheCtx, lazily if needed, and borrows a CacheHandle from it. Most
 * operations reject null names, delegate to that handle with the region name, throw the
 * CacheException built by CacheInternal.exceptionHandler on failure, and wrap the call in paired
 * INFO traces that share a sequence number. The region name also serves as the default group and
 * object name, and close() gives the handle back.
 */
package oracle.ias.cache;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The CacheAccess class provides functionality for defining and accessing memory
 * cache objects.  APIs in this class provide application level access to an existing distributed
 * cache.
 * <b>SYNOPSIS:
 * <pre>
 * public class example {
 *	  public static void main(String[] args) {
 *	    try{
 *              CacheAccess ca = CacheAccess.getAccess();
 *              Attributes attr = new Attributes();
 *    	        attr.setAbsTimeout(20000);
 *   	        attr.setFaultMode(Cache.FAULT_AUTO_CREATION);
 *   	        attr.setFaultHandler("examplehandler");
 *   	        ca.defineObject(new String("exampleobj"), attr);
 * 
 *   	        ObjectStatus stat = ca.getStatus(new String("exampleobj"));
 * 
 *   	        Object ob = ca.get(new String("exampleobj"));
 *   	        ca.put(new String("example"), new String("exampleobj"));
 * 
 *   	        PoolInstanceFactory factory = new poolInstanceFactory1();
 *              attr = new Attributes();
 *              attr.setFaultMode(Cache.FAULT_ON_DEMAND);
 *   	        attr.setFaultHandler("examplefaulthandler2");
 *              ca.createPool("examplepool", factory, attr, 0, 10);
 *              PoolAccess pa = ca.getPool("examplepool");
 *   	        Object ob2 = pa.get();
 * 
 *              if (pa != null) pa.close();
 *              if(ca != null) ca.close();
 *
 *         } catch (Exception e){
 *               System.out.println(e);
 *         }
 *   	 }
 * }
 *
 *</pre>
 */
public class CacheAccess {
    /**
     * getDefRegionName returns this value, so it names the region that getAccess() binds to and
     * that the destroy methods skip. DEF_GROUP_NAME_ on the next line holds the same string.
     */
    static final String DEF_QUAL_ = "oracle_java_cache_service";
    static final String DEF_GROUP_NAME_ = DEF_QUAL_;
    /**
     * Joins a parent region name and a child level into a full sub-region name, and is the
     * separator createSubRegions splits paths on; for example "a/b" is level "b" under region "a".
     */
    static final String SUBREGION_DELIM = "/";
    /**
     * Used to fetch both a context's own logger and the global fallback logger when the
     * constructor finds no context.
     */
    static final String LOGGER_NAME = "oracle.ias.cache.CacheAccess";

    static CacheAttributes defcacheattr_;
    /**
     * Full region name this accessor is bound to, set only by the constructors; every handle
     * operation receives it, and getDefGrpName returns it as the default group and object name.
     */
    private String region_ = null;
    private String owned_ = null;
    /**
     * Handle borrowed from ctx_. It is null before a context is found and after releaseHandle;
     * while ctx_ is set and this is null, getHandle throws InvalidHandleException.
     */
    private CacheHandle grphandle_ = null;
    /**
     * Context of the region; stays null when the constructor's lookup fails, in which case
     * getHandle repeats the lookup on each call until one succeeds.
     */
    private CacheCtx ctx_ = null;
    /**
     * Chosen once in the constructors, either the context's logger or the global one when no
     * context was found; it is not replaced if getHandle finds a context later.
     */
    private Logger ctxLogger_ = null;

    /**
     * Strict form: a region without a context is always an error here and never falls back to the
     * default context.
     */
    private CacheHandle getHandle() throws InvalidHandleException, RegionNotFoundException {
        return getHandle(false);
    }

    /**
     * Resolves the handle in two stages: find and cache the region's context on first use, then
     * hand out the cached handle. localOption only matters while no context has been found.
     */
    private CacheHandle getHandle(boolean localOption) throws InvalidHandleException, RegionNotFoundException {
        // Lookup runs only while ctx_ is null; once a context is cached it is never looked up
        // again for this instance.
        if (ctx_ == null) {
            ctx_ = CacheInternal.getCacheCtx(region_);
            if(ctx_ == null ) {
                // Fallback for a missing region context: a handle from the default context is
                // returned directly and stored nowhere, so the next call repeats the lookup.
                // Callers pass !localOnly, so only cluster-wide invalidate and destroy calls take
                // this path.
                if (localOption) {
					CacheCtx def_ctx = CacheInternal.defaultCtx;
                    if (def_ctx != null)
                        return def_ctx.getHandle();
                };
                // Reached when the lookup fails and no fallback applies, either because
                // localOption is false or because no default context exists.
                throw new RegionNotFoundException(CacheInternal.EXP_NOREGION + ": \""+region_+"\"");
            }
            // Caches the new context's handle so later calls skip the lookup.
            grphandle_ = ctx_.getHandle();
        }

        // ctx_ is set but the handle is gone, which happens after close() or a destroy that
        // released it, so the instance can no longer run handle operations.
        if (grphandle_ == null)
            throw new InvalidHandleException(CacheInternal.EXP_INVALHDL);

        // Returns the shared per-instance handle; callers must not release it themselves, since
        // releaseHandle owns that step.
        return grphandle_;
    }

    /**
     * Returns the handle to its context and clears the field, so a second call does nothing.
     * Failures while giving it back are swallowed, so close() does not throw from this step.
     */
    private void releaseHandle() {
        try{
            if (grphandle_ != null) {
                ctx_.releaseHandle(grphandle_);
                grphandle_ = null;
            }
        }catch(Exception e){}
    }

    /**
     * Gate for every static entry point and getSubRegion. It returns true when the service is
     * already ready. Otherwise it opens the service from "javacache.properties", but only if
     * auto-init is allowed. It returns false when auto-init is off or any exception occurs, and
     * callers turn false into CacheNotAvailableException.
     */
    private static boolean initCacheService()
    {
        try { 
            if (CacheInternal.isReady() ) {
                return true;
            } else {
                if (CacheInternal.autoInit()) {
                    CacheInternal.open("javacache.properties");
                    return true;
                }                    
            }
        } catch (Exception e) {
            return false; 
        }

        return false;
    }

    /**
     * Existence probe that never throws: an exception from regionExists is reported as false,
     * which leads callers to try to create the region.
     */
    private static boolean isRegionExist(String name) {
        boolean ret = false;
        try {
            ret = CacheHandle.regionExists(name, name);
        } catch (Exception e) {
        }
        return ret;
    }

    /**
     * The region name doubles as the default group. The forms without a group or object name
     * therefore address the region-level object named after the region itself.
     */
    private String getDefGrpName()
    { return getRegionName();}

    /**
     * Prefixes the operation name to the standard message and lets CacheInternal build the
     * CacheException that every caller throws.
     */
    private static CacheException exceptionHandler(String where, Exception exc)
    {
        return CacheInternal.exceptionHandler(CacheInternal.EXP_EXCEPTIONIN + " " + where, exc);
    }

    /**
     * Creates each missing level of a slash-separated path, parent first. With parent null, the
     * first token becomes a top-level region through defineRegion. With parent given, every token
     * is a level below it. Example: parent null and "a/b/c" define "a", then create "a/b" under
     * "a" and "a/b/c" under "a/b". Parent "r" and "x/y" create "r/x" and "r/x/y". StringTokenizer
     * skips empty tokens, so "a//b" acts like "a/b".
     */
    private static void createSubRegions(String parent, String region_name, Attributes attrs)
        throws CacheException
    {
        CacheAccess subregion = null;
        // An empty name has no tokens, so nextToken() throws. A null name also fails. Both end up
        // wrapped by the generic catch below.
        StringTokenizer st = new StringTokenizer(region_name, SUBREGION_DELIM);
        try {
            if (parent == null) {
                parent = st.nextToken();
                // ObjectExistsException is ignored here and in the loop, so a level that already
                // exists when the create is attempted, for example one made after the check, does
                // not stop the chain.
                if (isRegionExist(parent) == false) {
                    try {
                        defineRegion(parent, attrs);
                    } catch (ObjectExistsException e) {}
                }
            }
            // A temporary accessor on the top parent supplies the handle and context used to
            // create every deeper level. It is closed in the finally block so its handle is
            // returned.
            subregion = new CacheAccess(parent);
            CacheCtx cacheCtx = CacheInternal.getCacheCtx(parent);
            CacheHandle handle = subregion.getHandle();

            // Each remaining token is one more nesting level; a path with a single token only
            // ensures the first level exists.
            while (st.hasMoreTokens() ) {
                String level =  st.nextToken();
                // The full name is built from the running parent, which is extended at the bottom
                // of the loop so the next token nests under this level.
                String fullname = parent + SUBREGION_DELIM + level;
                if (isRegionExist(fullname)== false)
                {
                    try {
	                    // Every level is created with the top parent's context, not a context of
	                    // the intermediate parent.
	                    handle.createRegion(fullname, parent, attrs, cacheCtx);
                    } catch (ObjectExistsException e) {}
                }
                parent = parent + SUBREGION_DELIM + level;
            }
                 

        } catch (CacheException ce) {
            // Exceptions that are already CacheExceptions pass through unchanged; everything else,
            // such as the tokenizer failure on an empty or null name, is wrapped.
            throw ce;
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.defineRegion", e);
        } finally {
            // Runs even on failure; subregion is still null only if the failure came before the
            // temporary accessor was built.
            if (subregion != null) subregion.close();
        }
    }

    /**
     * Creates an in-memory region to represent a member of a distributed network region on the local JVM.
	 * The region name must be unique, attempting to define
	 * a second region with the same name as an existing region will fail.
	 * Throws: 	
     * <ul>
     * <li>CacheNotAvailableException when initializing the cache for this JVM fails.</li>
     * <li>NullObjectNameException when the region name is null.</li>
     * <li>ObjectExistsException when an object with the same name already exists. 
     * It can be either a region, a group, or a data item.</li>
     * <li>CacheException when failed to create a cache region.</li>
     * </ul>
     *
     * @param regionName 	name of this in-memory region.
     * @param attributes 	initial attributes for this object.
     * @throws CacheNotAvailableException
     * @throws NullObjectNameException
     * @throws ObjectExistsException
     * @throws CacheException
     */
    public static void defineRegion(String regionName, Attributes attributes)
        throws
            CacheNotAvailableException, NullObjectNameException, ObjectExistsException, CacheException
    {
        // Static and bound to no instance: the service must be running, and the region is created
        // through a handle borrowed from the default context.
        if(initCacheService() == false) 
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);

        // The default context is used for the logger and the handle whatever the region name,
        // since the region's own context does not exist yet.
        CacheCtx ctx = CacheInternal.getCacheCtx(CacheInternal.DEFAULT_CTX);
        Logger logger = ctx.getLogger(LOGGER_NAME);
        long sq_num = 0L;
        // Tracing happens only at INFO; sq_num stays 0 otherwise and is read only under the same
        // check in finally.
        if (logger.isLoggable(Level.INFO))
            sq_num = TRACE(logger,
                "defineRegion(\""+
                regionName +"\", "+
                attributes +")");
        CacheHandle handle = null;
        try {
            // The null check sits inside the try, so NullObjectNameException is passed through
            // exceptionHandler like every other failure.
            if (regionName == null)
                throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);

            handle = ctx.getHandle();
            // A null parent and a null context make this a top-level region. setRegionNumber is
            // then called on the same handle before the handle is released.
            handle.createRegion(regionName, null, attributes, null);
            handle.setRegionNumber();

            // On success the handle is released and nulled so finally does not release it again;
            // on failure finally does the release.
            ctx.releaseHandle(handle);
            handle = null;
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.defineRegion", e);
        } finally {
            if (handle != null)
                ctx.releaseHandle(handle);
            if (logger.isLoggable(Level.INFO))
                TRACE(logger, "return",sq_num);
        }
    }

    /**
     * Creates an in-memory region to represent a member of a distributed network region on the local JVM.
     * The default settings for the region attributes will be used.
     * The region name must be unique, attempting to define
     * a second region with the same name as an existing region will fail.
     * Exceptions:
     * <ul>
     * <li>CacheNotAvailableException when initializing the cache for this JVM fails.</li>
     * <li>NullObjectNameException when the region name is null.</li>
     * <li>ObjectExistsException when an object with the same name already exists. 
     * It can be either a region, a group, or a data item.</li>
     * <li>CacheException when failed to create a cache region.</li>
     * </ul>
     * @param regionName 	name of this in-memory region.
     * @throws CacheNotAvailableException
     * @throws NullObjectNameException
     * @throws ObjectExistsException
     * @throws CacheException
     */

    public static void defineRegion(String regionName)
        throws 
            CacheNotAvailableException, NullObjectNameException, ObjectExistsException, CacheException
    { defineRegion(regionName, null);}

    /**
     * Binds to the default region name. There is no existence check, so a missing region context
     * shows up only on the first operation that needs a handle.
     */
    public static CacheAccess getAccess()
        throws CacheException
    {
        if(initCacheService() == false) 
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);

        long sq_num = 0;
        if (CacheInternal.logger.isLoggable(Level.INFO))
            sq_num = TRACE(null,
                "getAccess()");

        // The constructor looks up the context and borrows a handle at once when one exists.
        CacheAccess caccess = new CacheAccess(getDefRegionName());

        if (CacheInternal.logger.isLoggable(Level.INFO))
            TRACE(null,
                "return:"+caccess, sq_num);

        return caccess;
    }

    /**
     * Binds to any name without checking it exists. A null name makes the constructor use the
     * default context, while region_ stays null.
     */
    public static CacheAccess getAccess(String regionName)
        throws CacheNotAvailableException
    {
        CacheAccess caccess = null;

        if (initCacheService() == false)
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);

        long sq_num = 0;
        if (CacheInternal.logger.isLoggable(Level.INFO) )
            sq_num = TRACE(null,
                "getAccess(\""+regionName+"\")");

        caccess = new CacheAccess(regionName);

        if (CacheInternal.logger.isLoggable(Level.INFO) )
            TRACE(null,
                "return:"+caccess, sq_num);
        return caccess;
    }

    public static CacheAccess getAccess(String regionName, boolean localResident)
        throws CacheNotAvailableException, RegionNotFoundException, CacheException
    {
        CacheAccess caccess = null;

        if(initCacheService() == false)
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);

        long sq_num = 0;
        if (CacheInternal.logger.isLoggable(Level.INFO) )
            sq_num = TRACE(null,
                "getAccess(\""+
                regionName+"\", "+
                localResident+")");

        // Only localResident triggers the check, and it uses isRegionExist, so a failed probe is
        // also reported as region not found.
        if (localResident) {
            if (!isRegionExist(regionName)) {
                // The RegionNotFoundException names the region and goes through exceptionHandler,
                // so callers receive the CacheException built from it.
                throw exceptionHandler(
                    "CacheAccess.getAccess",
                    new RegionNotFoundException(CacheInternal.EXP_NOREGION + ": \""+regionName+"\""));
            }
        }

        caccess = new CacheAccess(regionName);

        if (CacheInternal.logger.isLoggable(Level.INFO))
            TRACE(null,
                "return:"+caccess, sq_num);
        return caccess;
    }

    /**
     * Get-or-create: an existing region is reused as is, and attrs apply only to regions created
     * by this call.
     */
    public static CacheAccess getAccess(String regionName, Attributes attrs, boolean createParent)
        throws CacheNotAvailableException, RegionNotFoundException, CacheException
    {
        CacheAccess caccess = null;

        if(initCacheService() == false) 
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);

        long sq_num = 0;
        if (CacheInternal.logger.isLoggable(Level.INFO))
            sq_num = TRACE(null,
                "getAccess(\""+
                regionName+"\", "+
                attrs+")");

        // One probe on the full name decides whether anything is created; intermediate levels are
        // checked individually inside createSubRegions.
        if (isRegionExist(regionName) == false) {
                if (createParent) {
                    // With createParent, every missing level of the path is built under its
                    // parent. Otherwise the whole name, slashes included, is defined as a single
                    // top-level region, and an ObjectExistsException from a concurrent creation is
                    // ignored.
                    createSubRegions(null, regionName, attrs);
                } else {
                    try {
                        defineRegion(regionName, attrs);
                    } catch (ObjectExistsException e) {}
                }
        }

        caccess = new CacheAccess(regionName);
        if (CacheInternal.logger.isLoggable(Level.INFO))
            TRACE(null,
                "return:"+caccess, sq_num);
        return caccess;
    }

    /**
     * Registers the object in the group named after the region.
     */
    public void defineObject(Object objectName, Attributes attrs)
        throws CacheException
    { defineObject(objectName, getDefGrpName(), attrs); }

    public void defineObject(Object objectName, String groupName, Attributes attrs)
        throws CacheException
    {
        long sq_num = 0L;
        if (ctxLogger_.isLoggable(Level.INFO))
            sq_num = TRACE(ctxLogger_,
                "defineObject("+
                objectName+", "+
                "\""+groupName+"\", "+
                attrs+")");

        try {
            // Both names are checked before a handle is fetched, so a null name never reaches the
            // handle.
            if (groupName == null || objectName == null){
                throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // The handle receives the region name separately from the group, so groupName selects
            // a group inside this region.
            getHandle().register(objectName, getRegionName(), groupName, attrs);
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.defineObject", e);
        } finally {
            if (ctxLogger_.isLoggable(Level.INFO))
                TRACE(ctxLogger_, "return",sq_num);

        }
    }
    
    /**
     * Without a name, this resets the attributes of the region-level object.
     */
    public void resetAttributes(Attributes attributes)
    	throws CacheException, InvalidHandleException
   	{ resetAttributes(getDefGrpName(), attributes);}    	
    
    public void resetAttributes(Object objectName, Attributes attributes)
    	throws CacheException, InvalidHandleException
 	{        
        long sq_num = 0L;
        if (ctxLogger_.isLoggable(Level.INFO))
           sq_num = TRACE(ctxLogger_,
                "resetAttributes("+
                objectName+", "+
                attributes+")");

        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // attributes is passed through unchecked; only the object name is validated here.
            getHandle().resetAttributes(objectName, getRegionName(), attributes);
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.resetAttributes", e);
        } finally {
            if (ctxLogger_.isLoggable(Level.INFO))
                TRACE(ctxLogger_, "return",sq_num);

        }
    }
    
    

    /**
     * Looks the object up in the group named after the region, with no context argument for the
     * loader.
     */
    public Object get(Object objectName)
        throws ObjectNotFoundException, RegionNotFoundException, InvalidHandleException, CacheException
    {
        long sq_num = 0L;
        if (ctxLogger_.isLoggable(Level.INFO))
            sq_num = TRACE(ctxLogger_,
                "get("+objectName+")");

        Object ret = null;
        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // NullObjectException from locateObject is turned into ObjectNotFoundException naming
            // the object. This form does not chain the original exception, while the group form
            // below does.
            ret = getHandle().locateObject(objectName, getRegionName(), getDefGrpName(), null);
        } catch (NullObjectException nfe) {
            throw exceptionHandler(
                "CacheAccess.get",
                new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND + "\""+objectName+"\""));
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.get", e);
        } finally {
            // At INFO the return trace records only the result's hashCode and class name, never
            // its value.
            if (ctxLogger_.isLoggable(Level.INFO)) {
                if (ret != null)
                    TRACE(ctxLogger_,
                        "return: "+ret.hashCode()+" "+ret.getClass().getName(), sq_num);
                else
                    TRACE(ctxLogger_, "return null", sq_num);
            } else if (ctxLogger_.isLoggable(Level.FINEST))
                TRACE(ctxLogger_,
                    "return:"+ret, sq_num);

        }
        // A NullObj returned by the handle reaches the caller as null.
        return(ret instanceof NullObj) ? null : ret;
    }

    /**
     * Same lookup as the one-argument get, with context handed to locateObject unchanged.
     */
    public Object get(Object objectName, Object context)
        throws ObjectNotFoundException, RegionNotFoundException, InvalidHandleException, CacheException
    {
        long sq_num = 0L;
        if (ctxLogger_.isLoggable(Level.INFO))
            sq_num = TRACE(ctxLogger_,
                "get(" + objectName + ", "+context+")");

        Object ret = null;
        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // Looks in the group named after the region.
            ret = getHandle().locateObject(objectName, getRegionName(), getDefGrpName(), context);
        } catch (NullObjectException nfe) {
            throw exceptionHandler(
                "CacheAccess.get",
                new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND + "\""+objectName+"\""));
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.get", e);
        } finally {
            if (ctxLogger_.isLoggable(Level.INFO)) {
                if (ret != null)
                    TRACE(ctxLogger_,
                        "return: " + ret.hashCode() + " " + ret.getClass().getName(), sq_num);
                else
                    TRACE(ctxLogger_, "return null", sq_num);
            } else if (ctxLogger_.isLoggable(Level.FINEST))
                TRACE(ctxLogger_,
                    "return:" + ret, sq_num);
        }
        return (ret instanceof NullObj) ? null : ret;
    }

    /**
     * Explicit group form; here a null groupName is rejected as well as a null object name.
     */
    public Object get(Object objectName, String groupName, Object context)
        throws ObjectNotFoundException, RegionNotFoundException, InvalidHandleException, CacheException
    {
        long sq_num = 0L;
        if (ctxLogger_.isLoggable(Level.INFO))
            sq_num = TRACE(ctxLogger_,
                "get(" + objectName + ", "+"\""+groupName+"\", "+context+")");

        Object ret = null;
        try {
            if (objectName == null || groupName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            ret = getHandle().locateObject(objectName, getRegionName(), groupName, context);
        } catch (NullObjectException nfe) {
            throw exceptionHandler(
                "CacheAccess.get",
                new ObjectNotFoundException(CacheInternal.EXP_OBJNFOUND + "\""+objectName+"\"", nfe));
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.get", e);
        } finally {
            if (ctxLogger_.isLoggable(Level.INFO)) {
                if (ret != null)
                    TRACE(ctxLogger_,
                        "return: " + ret.hashCode() + " " + ret.getClass().getName(), sq_num);
                else
                    TRACE(ctxLogger_, "return null", sq_num);
            } else if (ctxLogger_.isLoggable(Level.FINEST))
                TRACE(ctxLogger_, "return:"+ret, sq_num);
        }
        // NullObj is mapped to null exactly as in the other get forms.
        return (ret instanceof NullObj) ? null : ret;
    }
    
    
    /**
     * Loads the listed objects into the group named after the region, with no context.
     */
    public void loadList(Object[] list)
        throws RegionNotFoundException, InvalidHandleException, CacheException
    { 
        loadList(list, getDefGrpName(),null);
    }

    public void loadList(Object[] list, Object context)
        throws RegionNotFoundException, InvalidHandleException, CacheException

    { 
        loadList(list, getDefGrpName(),context);
    }


    /**
     * Only a null array is rejected; individual entries are not checked here and the whole array
     * goes to the handle.
     */
    public void loadList(Object[] list, String groupName, Object context)
        throws RegionNotFoundException, InvalidHandleException, CacheException
    {
        long sq_num = 0L;
        if (ctxLogger_.isLoggable(Level.INFO))
            sq_num = TRACE(ctxLogger_,
                "loadList(" + list + ", " + "\"" + groupName + "\", " + context + ")" );

        try {
  	        if (list == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            getHandle().loadList(list, getRegionName(), groupName, context );
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.loadList", e);
        } finally {
            if (ctxLogger_.isLoggable(Level.INFO))
                TRACE(ctxLogger_, "return", sq_num);
        }
    }
    

    /**
     * Preloads into the group named after the region, without a context.
     */
    public void preLoad(Object objectName)
        throws ObjectNotFoundException, InvalidHandleException, CacheException
    { preLoad(objectName, getDefGrpName(),null);}

    public void preLoad(Object objectName, Object context)
        throws ObjectNotFoundException, InvalidHandleException, CacheException
    { preLoad(objectName, getDefGrpName(),context);}

    public void preLoad(Object objectName, String groupName, Object context)
        throws ObjectNotFoundException, InvalidHandleException, CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "preLoad(" + objectName + ", \"" + groupName + "\", " + context + ")" );

        try {
            if (objectName == null || groupName == null){
               // Unlike the other operations, a null name or group is reported as
               // ObjectNotFoundException, which is then wrapped like any other failure.
               throw new ObjectNotFoundException(CacheInternal.EXP_NULLOBJNAM);
            }
            getHandle().preLoadObject(objectName, getRegionName(), groupName, context );
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.preLoad", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
        return;
    }

    /**
     * Every put form funnels into the four-argument version: the group defaults to the region name
     * and attrs to null.
     */
    public void put(Object objectName, Object data)
        throws CacheException
    { put(objectName, getDefGrpName(), data, null); }

    public void put(Object objectName, String groupName, Object data)
        throws CacheException
    { put(objectName, groupName, data, null); }

    public void put(Object objectName, Attributes attrs, Object data)
        throws CacheException
    { put(objectName, getDefGrpName(), data, attrs); }

    public void put(Object objectName, String groupName, Object data, Attributes attrs)
        throws CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "put(" + objectName + ", \"" + groupName + "\", " + data + ", " + attrs + ")" );

        try {
            // data is not checked, so a null value is passed to putObject as given; only the names
            // must be non-null.
            if (objectName == null || groupName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // attrs may be null when the caller gave none, and the handle receives it as such.
            getHandle().putObject(objectName, getRegionName(), groupName, data, attrs);
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.put", e);
        } finally {
            if (ctxLogger_.isLoggable(Level.INFO))
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    /**
     * Replaces within the group named after the region.
     */
    public Object replace(Object objectName, Object data)
        throws CacheException
    { return replace(objectName, getDefGrpName(), data); }

    public Object replace(Object objectName, String groupName, Object data)
        throws CacheException, NullObjectException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "replace(" + objectName + ", \"" + groupName + "\", " + data + ")" );

        Object obj = null;
        try {
            if (objectName == null || groupName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // The method returns whatever replaceObject returns, with the NullObj marker mapped to
            // null at the end.
            obj = getHandle().replaceObject(objectName, getRegionName(), groupName, data);
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.replace", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) ) {
                if (obj != null)
                    TRACE(ctxLogger_,
                        "return: " + obj.hashCode() + ", " + obj.getClass().getName(), sq_num);
                else
                    TRACE(ctxLogger_, "return:null", sq_num);
            } else if (ctxLogger_.isLoggable(Level.FINEST))
                TRACE(ctxLogger_,
                    "return:" + obj, sq_num);
        }
        return (obj instanceof NullObj) ? null : obj;
    }

    /**
     * Sends the replacement to the given cache address for the object in the group named after the
     * region.
     */
    public void replaceRemote(Object objectName, Object data, CacheAddress target)
        throws CacheException
    { replaceRemote(objectName, getDefGrpName(), data, target); }

    public void replaceRemote (Object objectName, String groupName, Object data, CacheAddress target)
        throws CacheException, NullObjectException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "replaceRemote(" + objectName + ", \"" + groupName + "\", " + data + ", "+target+")" );

        try {
            if (objectName == null || groupName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // target is passed through unchecked; this method returns nothing, unlike the local
            // replace.
            getHandle().replaceRemoteObject(objectName, getRegionName(), groupName, data, target);
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.replaceRemote", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);

        }
    }

    /**
     * Invalidates the region-level object cluster-wide, since localOnly defaults to false.
     */
    public void invalidate()
        throws CacheException
    { invalidate(getDefGrpName(),false); }

    public void invalidate(boolean localOnly)
        throws CacheException
    { invalidate(getDefGrpName(), localOnly); }

    /**
     * Cluster-wide by default; pass true to the two-argument form to limit the call to this JVM.
     */
    public void invalidate(Object objectName)
        throws CacheException
    { invalidate(objectName, false); }

    public void invalidate(Object objectName, boolean localOnly)
        throws CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "invalidate(" + objectName + ")" );
        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // For a non-local call, a missing region context falls back to the default context's
            // handle. Any RegionNotFoundException, whether from the lookup or from the handle, is
            // swallowed below, so invalidating in an unknown region returns normally.
            getHandle(!localOnly).invalidate(objectName, getRegionName(), localOnly);
        } catch (RegionNotFoundException rne) {
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.invalidate", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    public void invalidate(Object[] objectName)
        throws CacheException
    { invalidate(objectName, false); }

    /**
     * Array form with the same handle selection and the same silent handling of
     * RegionNotFoundException; entries are not checked individually.
     */
    public void invalidate(Object[] objectName, boolean localOnly)
        throws CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "invalidate(" + objectName + ")" );
        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            getHandle(!localOnly).invalidate(objectName, getRegionName(), localOnly);
        } catch (RegionNotFoundException rne) {
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.invalidate", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    /**
     * Disables the region-level object.
     */
    public void disable()
        throws CacheException
    { disable(getDefGrpName()); }

    public void disable(Object objectName)
        throws CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "disable(" + objectName + ")" );
        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // Uses the strict handle lookup, so a missing region context is an error here, unlike
            // invalidate.
            getHandle().disable(objectName, getRegionName());
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.disable", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }
    
    /**
     * Enables the region-level object.
     */
    public void enable()
        throws CacheException
    { enable(getDefGrpName()); }

    public void enable(Object objectName)
        throws CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "enable(" + objectName + ")" );
        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            getHandle().enable(objectName, getRegionName());
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.enable", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }
    
    /**
     * Asks about the region-level object.
     */
    public boolean isDisabled()
        throws CacheException
    {  return isDisabled(getDefGrpName()); }
    
    public boolean isDisabled(Object  objectName)
        throws CacheException
    {
        long sq_num = 0L;
        boolean disabled = false;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "isDisabled(" + objectName + ")" );
        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // disabled keeps its initial false unless the handle call completes, and the finally
            // trace logs whatever value it holds.
            disabled = getHandle().isDisabled(objectName, getRegionName());
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.isDisabled", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return:"+disabled, sq_num);
        }
		
		return disabled;
    }
    
    

    /**
     * Saves the region-level object.
     */
    public void save()
        throws CacheException, NullObjectNameException
    { save(getDefGrpName()); }

    public void save(Object objectName)
        throws CacheException, NullObjectNameException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "save(" + objectName + ")" );

        // The handle is fetched before the try, so a lookup or released-handle failure propagates
        // as thrown, bypassing exceptionHandler and without a return trace.
        CacheHandle handle = getHandle();

        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            handle.saveObject(objectName, getRegionName());
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.save", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    /**
     * Spools one named object of this region; there is no no-argument form.
     */
    public void spool(Object objectName)
        throws CacheException, NullObjectNameException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "spool(" + objectName + ")" );

        // As in save, handle lookup failures escape before the try and are not passed to
        // exceptionHandler.
        CacheHandle handle = getHandle();

        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            handle.spool(objectName, getRegionName());
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.spool", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    /**
     * Gives back the borrowed handle. Once a context was found, later handle operations on this
     * instance throw InvalidHandleException, so close() should be the last call.
     */
    public void close()
    {
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            TRACE(ctxLogger_,
                "close "+region_);

        try {
            releaseHandle();
        } catch (Exception e) {
            CacheInternal.exceptionLog("[Mem] ", e);
        }
    }

    /**
     * The default parent group is the region's own name.
     */
    public void defineGroup(String groupName)
        throws CacheException
    { defineGroup(groupName,getDefGrpName(),null); }

    public void defineGroup(String groupName, String parentGroupName)
        throws CacheException
    { defineGroup(groupName, parentGroupName, null);}

    /**
     * Uses the region's name as parent and applies attrs to the new group.
     */
    public void defineGroup(String groupName, Attributes attrs)
        throws CacheException
    { defineGroup(groupName,getDefGrpName(),attrs); }

    public void defineGroup(String groupName, String parentGroupName, Attributes attrs)
        throws CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "defineGroup(\"" + groupName + "\", \"" + parentGroupName + "\", " + attrs + ")" );

        try {
            // The parent group name is required as well; it is never defaulted at this level.
            if (groupName == null || parentGroupName == null) {
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // The third argument to createGroup is always null from this class.
            getHandle().createGroup(groupName, getRegionName(), null, parentGroupName, attrs);
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.defineGroup", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    /**
     * Creates one child region with default attributes.
     */
    public void defineSubRegion(String regionName)
        throws CacheException
    { defineSubRegion(regionName, null); }

    public void defineSubRegion(String regionName, Attributes attrs)
        throws CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "defineSubRegion(\"" + regionName + "\", \"" + attrs + ")" );

        try {
            if (regionName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // getHandle() runs before ctx_ is read as an argument, so a context found lazily in
            // that call is the one passed on. The name is appended as given: for region "r", "x/y"
            // creates "r/x/y" directly under "r" without creating "r/x".
            getHandle().createRegion(getRegionName() + SUBREGION_DELIM + regionName,
                                        getRegionName(),attrs, ctx_);
        } catch (Exception e) {
            // The operation label passed to exceptionHandler is the same string defineGroup
            // passes.
            throw exceptionHandler("CacheAccess.defineGroup", e);
        } finally {
            if (ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    /**
     * No existence check is made; the child accessor shares this instance's context, which must
     * already be set because the two-argument constructor dereferences it.
     */
    public CacheAccess getSubRegion(String subName)
        throws CacheException
    {
        CacheAccess subregion = null;

        if (initCacheService() == false) 
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);

        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getSubRegion(" + subName + ")" );

        // Example: region "r" and subName "a" give "r/a".
        String fullname = getRegionName() + SUBREGION_DELIM + subName;
        subregion = new CacheAccess(fullname, ctx_);

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            TRACE(ctxLogger_,
                "return:"+subregion, sq_num);
        return subregion;
    }

    /**
     * Get-or-create form: missing levels of subName are created beneath this region before the
     * accessor is built.
     */
    public CacheAccess getSubRegion(String subName, Attributes attrs)
        throws CacheException
    {
        CacheAccess subregion = null;

        if (initCacheService() == false) 
			throw new CacheNotAvailableException(CacheInternal.EXP_NA);

        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getSubRegion(" + subName + ")" );

        String fullname = getRegionName() + SUBREGION_DELIM + subName;

        // Only the full name is probed here. Example: region "r" and subName "a/b" lead
        // createSubRegions to create "r/a" and then "r/a/b" as needed.
        if (isRegionExist(fullname) == false) {
            createSubRegions(getRegionName(), subName, attrs);
        }

        // Shares this instance's context as in the one-argument form.
        subregion = new CacheAccess(fullname, ctx_);
        if (ctxLogger_.isLoggable( Level.INFO ) )
            TRACE(ctxLogger_,
                "return:"+subregion, sq_num);
        
        return subregion;
    }

    /**
     * Asks the handle for the parent of the region-level object.
     */
    public String getParent()
        throws CacheException
    {
        String parent = null;
        long sq_num = 0L;

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getParent()");

        try {
            // Only RegionNotFoundException is wrapped; other exceptions propagate unchanged. With
            // no finally block, the return trace is written only on success.
            parent = getHandle().getParent(getDefGrpName());
        } catch (RegionNotFoundException rne) {
            throw exceptionHandler("CacheAccess.getAccess", rne);
        }

        if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_,
                    "return:"+parent, sq_num);

        return parent;
    }

    /**
     * The pool is created in the group named after the region.
     */
    public void createPool(String poolName, PoolInstanceFactory factory, Attributes attrs, int initPoolSize, int allocAmount)
        throws InvalidArgumentException, CacheException
    { createPool(poolName, getDefGrpName(), factory, attrs, initPoolSize, allocAmount); }

    public void createPool(String poolName, String groupName, PoolInstanceFactory factory, Attributes attrs, int initPoolSize, int allocAmount)
        throws InvalidArgumentException, CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "createPool(" +
                    "\"" + poolName + "\", " +
                    "\"" + groupName + "\", " +
                    attrs + ", " +
                    initPoolSize + ", " +
                    allocAmount + ")" );
        try {
            // factory and attrs are not checked here; only the pool and group names must be
            // non-null.
            if (poolName == null || groupName == null ) {
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // Pool creation goes through PoolAccess with this accessor's context; the borrowed
            // handle is not used.
            PoolAccess.createPool(getRegionName(), groupName, poolName, factory, attrs, initPoolSize, allocAmount, ctx_);
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.createPool", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    /**
     * Destroys this region cluster-wide.
     */
    public void destroy()
        throws CacheException
    { destroy(false); }

    public void destroy(boolean localOnly)
        throws CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "destroy() localOnly=" + localOnly );

        try {
        	// The default region is never destroyed: for it the call returns without doing
        	// anything.
        	if (getRegionName().equals(getDefRegionName()) == false) {
	            // After the region is destroyed the handle is released, so this accessor cannot
	            // run further handle operations.
	            getHandle(!localOnly).destroy(getDefGrpName(), getRegionName(), localOnly);
	            releaseHandle();
        	}
        } catch (RegionNotFoundException rne) {
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.destroy", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    public void destroy(Object objectName)
        throws CacheException
    { destroy(objectName, false); }

    /**
     * The default region's name is skipped as an object name. Destroying the object named after
     * this region also releases the handle, as destroy() does.
     */
    public void destroy(Object objectName, boolean localOnly)
        throws CacheException
    {

        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "destroy(" + objectName + ", localOnly=)" + localOnly);

        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // Uses equals on the given object, so only a name equal to the default region string
            // is skipped.
            if (objectName.equals(getDefRegionName()) == false) {
	            getHandle(!localOnly).destroy(objectName, getRegionName(), localOnly);
	            if (objectName.equals(getDefGrpName()))
	                releaseHandle();
            }
        } catch (RegionNotFoundException rne) {
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.destroy", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    public void destroy(Object[] objectName)
        throws CacheException
    { destroy(objectName, false); }

    /**
     * Destroys several objects in one handle call after removing the default region's name from
     * the list.
     */
    public void destroy(Object[] objectName, boolean localOnly)
        throws CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "destroy(" + objectName + ", localOnly=)" + localOnly);

        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // Rewrites the caller's array in place: entries equal to the default region name
            // become null, and the rest, including existing nulls, go to the handle. Example:
            // {"x", DEF, "y"} becomes {"x", null, "y"}. Unlike the single-object form, the handle
            // is not released even if this region's name is listed.
            for(int i=0; i < objectName.length; i++) {
                if (objectName[i] != null && objectName[i].equals(getDefRegionName()))
                    objectName[i] = null;    	
            }
            getHandle(!localOnly).destroy(objectName, getRegionName(), localOnly);

        } catch (RegionNotFoundException rne) {
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.destroy", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    /**
     * Waits on the shared handle for all outstanding responses, using the timeout as given.
     */
    public void waitForResponse(int timeout)
        throws CacheException
    {
        long sq_num = 0L;

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "waitForResponse(" + timeout + ")" );

        // The handle is fetched before the try, so lookup failures propagate as thrown and are not
        // wrapped.
        CacheHandle handle = getHandle();

        try {
            handle.waitForAllResponse(timeout);
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.waitForResponse", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }


    /**
     * Cancels every outstanding response on the shared handle; it is not limited to one object.
     */
    public void cancelResponse()
        throws CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "cancelResponse()" );

        // Same early handle lookup as waitForResponse, outside the try.
        CacheHandle handle = getHandle();

        try {
            handle.cancelAllResponse();
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.cancelResponse", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    /**
     * Uses the region name as both the object name and the group name.
     */
    public Object getOwnership(int timeout)
        throws CacheException
    { return getOwnership(getDefGrpName(),getDefGrpName(), timeout); }

    public Object getOwnership(Object objectName , int timeout)
        throws CacheException
    { return getOwnership(objectName, getDefGrpName(), timeout); }

    public Object getOwnership(Object objectName, String groupName, int timeout)
        throws CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getOwnership(" + objectName + ", " + groupName + ", " + timeout + ")" );

        try {
            if (objectName == null || groupName == null) {
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // Returning from inside the try still runs the finally block, so the return trace is
            // written.
            return getHandle().getOwnership(objectName, getRegionName(), groupName, timeout);
        } catch (TimeoutException te) {
            throw te;
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.getOwnership", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }

    /**
     * Checks one name in this region; this method declares no checked exceptions.
     */
    public boolean isPresent(Object objectName)
        
    {
        long sq_num = 0L;
        boolean retval = false;

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "isPresent(" + objectName + ")" );

        try {
            if (objectName == null) {
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // retval keeps its initial false unless the handle call completes.
            retval = getHandle().isPresent(objectName, getRegionName());
        } catch (Exception e) {
            exceptionHandler("CacheAccess.isPresent", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_,
                    "return:"+retval, sq_num);
        }

        return retval;
    }


    /**
     * Writes its own entry trace without a matching return, then delegates; the delegate starts a
     * second trace sequence for the region-level object.
     */
    public void releaseOwnership(int timeout)
        throws CacheException
    {
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            TRACE(ctxLogger_,
                "releaseOwnership(" + timeout + ")" );

        releaseOwnership(getDefGrpName(), timeout);
    }

    public void releaseOwnership(Object objectName, int timeout)
        throws CacheException
    {

        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "releaseOwnership(" + objectName + ", " + timeout + ")" );

        try {
            if (objectName == null) {
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // The timeout is passed to the handle as given.
            getHandle().releaseOwnership(objectName, getRegionName(), timeout);
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.releaseOwnership", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
        }
    }


    /**
     * Reads the attributes of the region-level object.
     */
    public Attributes getAttributes()
    throws CacheException
    {
        Attributes ret = null;
        long sq_num = 0L;

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getAttributes()");

        try {
            ret = getAttributes(getDefGrpName());
        } catch (ObjectNotFoundException ofe) {
            // An ObjectNotFoundException from the object form is reported as
            // RegionNotFoundException naming this region, with the original as cause. Other
            // exceptions propagate unchanged, and the return trace is skipped.
            throw new RegionNotFoundException(CacheInternal.EXP_NOREGION + ": \""+getDefGrpName()+"\"", ofe);
        }

        if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_,
                    "return:"+ret, sq_num);

        return ret;
    }


    /**
     * Attributes of one named object within this region.
     */
    public Attributes getAttributes(Object objectName)
        throws CacheException
    {
        long sq_num = 0L;
        Attributes ret = null;

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getAttributes(" + objectName + ")");

        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            // The handle is fetched inside the try, so a missing context is wrapped here, unlike
            // in save or getCount.
            ret = getHandle().getAttributes(objectName, getRegionName());
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.getAttributes", e);
        } finally {
            if ( ctxLogger_.isLoggable(Level.INFO ))
                TRACE(ctxLogger_,
                    "return:"+ret, sq_num);
        }

        return ret;
    }


    /**
     * Status of the region-level object; failures come from getStatus(Object) unchanged, with no
     * return trace.
     */
    public ObjectStatus getStatus()
        throws CacheException
    {
        long sq_num = 0L;
        ObjectStatus ret = null;

        if (ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getStatus()");

        ret = getStatus(getDefGrpName());

        if (ctxLogger_.isLoggable( Level.INFO ) )
            TRACE(ctxLogger_,
                "return:"+ret, sq_num);

        return ret;
    }

    /**
     * Aggregate status of the region-level object. The INFO return trace omits the value.
     */
    public AggregateStatus getAggregateStatus()
        throws CacheException
    {
        long sq_num = 0L;
        AggregateStatus ret = null;

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getAggregateStatus()");

        ret = getAggregateStatus(getDefGrpName());

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            TRACE(ctxLogger_,
                "return:", sq_num);
        else if ( ctxLogger_.isLoggable( Level.FINEST ) )
                TRACE(ctxLogger_,
                    "return:"+ret, sq_num);

        return ret;
    }

    /**
     * Status of one named object within this region.
     */
    public ObjectStatus getStatus(Object objectName)
        throws CacheException
    {
        long sq_num = 0L;
        ObjectStatus ret = null;

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getStatus(" + objectName + ")");

        try {
                if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            ret = getHandle().getStatus(objectName, getRegionName());
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.getStatus", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return:"+ret, sq_num);
        }

        return ret;
    }


    /**
     * Aggregate status of one named object; the INFO return trace omits the value.
     */
    public AggregateStatus getAggregateStatus(Object objectName)
        throws CacheException
    {
        long sq_num = 0L;
        AggregateStatus ret = null;

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getAggregateStatus(" + objectName + ")");

        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }
            ret = getHandle().getAggregateStatus(objectName, getRegionName());
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.getStatus", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_, "return", sq_num);
            else if ( ctxLogger_.isLoggable( Level.FINEST ) )
                    TRACE(ctxLogger_,
                        "return:"+ret, sq_num);
        }
        return ret;
    }

    /**
     * Count for this region as the handle reports it.
     */
    public int getCount()
        throws CacheException
    {
        long sq_num = 0L;
        int ret = 0;

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_, "getCount()");
        // There is no try here, so lookup and handle failures propagate without going through
        // exceptionHandler.
        ret = getHandle().getRegionCount(getRegionName());
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            TRACE(ctxLogger_, "return:"+ret, sq_num);

        return ret;
    }

    /**
     * Looks up a pool by name in this region.
     */
    public PoolAccess getPool(String poolName)
        throws NotAPoolException, ObjectNotFoundException, CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getPool(\"" + poolName + "\")");

        PoolAccess pool = null;
        try {
            // Uses this accessor's context through PoolAccess; the borrowed handle is not
            // involved.
            pool = PoolAccess.getPool(getRegionName(), poolName, ctx_);
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.getPool", e);
        } finally {
            if ( ctxLogger_.isLoggable( Level.INFO ) )
                TRACE(ctxLogger_,
                    "return:"+pool,sq_num);
        }
        return pool;
    }
    
    /**
     * Also serves as the default group name through getDefGrpName and as the toString value.
     */
    public String getRegionName()
    { return region_; }

    /**
     * Names in this region as the handle lists them; failures propagate without wrapping.
     */
    public Object[] listNames() throws RegionNotFoundException, InvalidHandleException, CacheException
    {
        long sq_num = 0L;
        Object[] list = null;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "listNames()");

        list = getHandle().listNames(getRegionName());
        // At INFO only the array length is traced, or "null" when the handle returned none.
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            if (list != null) TRACE(ctxLogger_,
                "return: list of "+list.length+" objects", sq_num);
            else TRACE(ctxLogger_, "return:null", sq_num);
        else if ( ctxLogger_.isLoggable( Level.FINEST ) )
                TRACE(ctxLogger_,
                    "return:"+list, sq_num);

        return list;
    }

    /**
     * Region names as returned by the handle for this region; failures are not wrapped.
     */
    public String[] listRegions() throws RegionNotFoundException, InvalidHandleException, CacheException
    {
        long sq_num = 0L;
        String [] list = null;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "listRegions()");

        list = getHandle().listRegions(getRegionName());

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            TRACE(ctxLogger_,
                "return:",sq_num);
        return list;
    }
    

    /**
     * Enumeration built by the handle for this region; it is returned without being copied.
     */
    public Enumeration listObjects() throws RegionNotFoundException, InvalidHandleException, CacheException
    {
        long sq_num = 0L;
        Enumeration list = null;

        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "listObjects()");

        list = getHandle().createList(getRegionName());
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            TRACE(ctxLogger_,
                "return", sq_num);
        else if ( ctxLogger_.isLoggable(Level.FINEST) )
                TRACE(ctxLogger_,
                    "return:"+list, sq_num);

        return list;
    }

    /**
     * searchDB defaults to true.
     */
    public Vector getAllCached( Object objectName, int limit)
        throws ObjectNotFoundException, RegionNotFoundException,
                InvalidHandleException, CacheException
    { return getAllCached( objectName, limit, true); }

    /**
     * Collects matches for one name across the cache through netSearchList.
     */
    public Vector getAllCached( Object objectName, int limit, boolean searchDB)
        throws ObjectNotFoundException, RegionNotFoundException,
                InvalidHandleException, CacheException
    {
        long sq_num = 0L;
        if ( ctxLogger_.isLoggable( Level.INFO ) )
            sq_num = TRACE(ctxLogger_,
                "getAllCached(" + objectName + ", " + limit + ", " + searchDB + ")" );

        Vector ret = null;
        try {
            if (objectName == null){
               throw new NullObjectNameException(CacheInternal.EXP_NULLOBJNAM);
            }

		// limit and searchDB go to the handle unchanged, so any bounds on them are enforced there.
		ret = getHandle().netSearchList(objectName, getRegionName(),
		                                         limit, searchDB);
        } catch (Exception e) {
            throw exceptionHandler("CacheAccess.getAllCached", e);
        } finally {
            // The INFO return trace shows only the size of the result.
            if ( ctxLogger_.isLoggable( Level.INFO ) ) {
                if (ret != null)
                    TRACE(ctxLogger_, "return: list of "+ret.size()+" objects", sq_num);
                else
                    TRACE(ctxLogger_, "return:null", sq_num);
            } else if ( ctxLogger_.isLoggable( Level.FINEST) )
                                TRACE(ctxLogger_,
                                        "return:"+ret, sq_num);
        }

        return ret;
    }

    /**
     * Equals getRegionName(), so an accessor built with a null region prints as null.
     */
    public String toString()
    { return region_; }

    /**
     * Package-level constructor used by the factories and createSubRegions. It tries to bind a
     * context immediately and otherwise leaves the lookup to getHandle.
     */
    CacheAccess(String region) {
        region_ = region;
		// A null region selects the default context, while region_ stays null.
		if ( region == null)
        {
			ctx_ = CacheInternal.getCacheCtx(CacheInternal.DEFAULT_CTX);
        }
        else
    		ctx_ = CacheInternal.getCacheCtx(region);

		// With a context, a handle is borrowed at once and the context's logger used. Without one,
		// grphandle_ and ctx_ stay null and the global logger is used.
		if (ctx_ != null) {
            grphandle_ = ctx_.getHandle();
            ctxLogger_ = ctx_.getLogger(LOGGER_NAME);
		}
		else
			ctxLogger_ = Logger.getLogger(LOGGER_NAME);
    }

    /**
     * Sub-region constructor: reuses the given context, which must be non-null because it is
     * dereferenced at once, and takes a handle from it for this instance.
     */
    CacheAccess(String region, CacheCtx ctx) {
        region_ = region;
	ctx_ = ctx;
        grphandle_ = ctx_.getHandle();
        ctxLogger_ = ctx_.getLogger(LOGGER_NAME);
    }


    /**
     * Returns the DEF_QUAL_ constant; the traces around it go to the global logger because the
     * method is static.
     */
    public static String getDefRegionName()
    {
        long sq_num = 0;
        if (CacheInternal.logger.isLoggable(Level.INFO) ) {
            sq_num = TRACE(null,
                "getDefRegionName()");
	}
        String retval = DEF_QUAL_ ;

        if (CacheInternal.logger.isLoggable(Level.INFO) ){
            TRACE(null,
                "return:"+retval, sq_num);
	}
        return retval;
    }
    
    /**
     * Entry-trace form: passing 0 makes the three-argument version start a new sequence.
     */
    private final static long TRACE(Logger logger, String msg)
    { return TRACE(logger, msg, 0); }

    // A zero tid starts a new trace sequence; otherwise the given one is reused.
    private final static long TRACE(Logger logger, String msg, long tid)
    {
        // Example: an entry trace with tid 0 gets, say, 17 from getSeqId and returns 17. The
        // matching "return" trace passes 17, so both log lines show "(17)".
        long sq_num = (tid != 0 ) ? tid : CacheInternal.getSeqId();

        // Static callers pass null to log through CacheInternal.logger instead of a context's
        // logger.
        if (logger == null) {
            logger = CacheInternal.logger;
        }

        // Always logs at INFO, whatever level the caller checked before calling.
        logger.log(Level.INFO, "[Acc] ("+sq_num+") " + msg );

        return sq_num;
    }
}
