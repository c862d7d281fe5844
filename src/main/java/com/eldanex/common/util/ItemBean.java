/*
 * Holds an item as a sorted map of named properties, keyed mostly by the names of the PROPS
 * constants, and turns it into XML, a string map or a list of maps. Constructors seed name, type
 * and timestamps and, given a URL, the URI, MIME type and media type; modifyProperty also stamps
 * LASTMODIFIED. Equality and hashing rest on a UUID derived from the property contents, computed
 * on first use and then kept for the life of the object. Two key sets mark properties as hidden,
 * which toXML leaves out, or as read-only, which is only recorded and queried here.
 */
package com.eldanex.common.util;

import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class ItemBean implements Serializable
{
    /**
     * A TreeMap keeps keys sorted, so contentHash, toString and the XML output list properties in
     * the same key order every time; it also rejects null keys.
     */
    private Map<String, Object> properties = new TreeMap<String, Object>();
    static final long serialVersionUID = 1;
    /**
     * Cached result of contentHash; once set it is never recomputed, even after properties change.
     */
    private String contentKey;
    /**
     * Keys marked read-only; none of the setters in this class consult it.
     */
    public final Collection<String> readProperties = new HashSet<String>();
    /**
     * Keys that toXML leaves out; itemBeanToXML takes its own ignore list instead.
     */
    public final Collection<String> hiddenProperties = new HashSet<String>();

    /**
     * Each constant's toString() is its name, such as "NAME", and that string is the property key.
     */
    public static enum PROPS
    {
        NAME,
        TYPE,
        UID,
        URI,
        CREATED,
        LASTMODIFIED,
        OWNER,
        LASTMODIFIEDBY,
        MIMETYPE,
        MEDIATYPE,
        CONTENT,
        CONTENTITEM,
        CONTENTITEMCONTAINER,
        RESOURCES,
        LINKS,
        LINK,
        LINKNAME,
        SIZE,
        DESCRIPTION,
        PATH,
        INTERNALSTREAM,
        BASETYPE,
        CHILDCOUNT,
        CHILDFOLDERCOUNT,
        CHILDITEMCOUNT,
        ISCHECKEDOUT,
        VERSION,
        HASPOLICYSET,
        PARENTPATH,
        REFERENCE,
        LASTSYNC,
        LICENSE,
        ENCRYPTION_MODE,
        META_DATA
    }

    public Map<String, Object> getProperties()
    {
        return this.properties;
    }

    /**
     * Any exception from put, such as the NullPointerException a TreeMap throws for a null key, is
     * printed and swallowed instead of thrown.
     */
    public void setProperty(String key, Object value)
    {
        try
        {
            this.properties.put(key, value);
        } catch (Exception e) {
            System.out.println("EXPN.ItemBean.setProperty.key:" + key + ", val:" + value + ", err:" + e.getMessage());
        }
    }

    /**
     * Unlike setProperty, it also stamps LASTMODIFIED with the current time and lets failures
     * propagate.
     */
    public void modifyProperty(String key, Object value) throws Exception
    {
        this.properties.put(key, value);
        this.properties.put(PROPS.LASTMODIFIED.toString(), new Date());
    }

    public Object getProperty(String key)
    {
        return this.properties.get(key);
    }

    public void removeProperty(String key)
    {
        this.properties.remove(key);
    }

    public boolean hasProperty(String key)
    {
        return this.properties.containsKey(key);
    }

    public String getName()
    {
        return (String)this.properties.get(PROPS.NAME.toString());
    }

    /**
     * Returns the stored value's toString(), so an Integer type set by the int constructor comes
     * back as digits such as "3"; returns "UNKNOWN" when the key is absent.
     */
    public String getType()
    {
        if(this.properties.containsKey(PROPS.TYPE.toString())){
            return this.properties.get(PROPS.TYPE.toString()).toString();
        }
        return "UNKNOWN";
    }

    public String getPath()
    {
        if(this.properties.containsKey(PROPS.PATH.toString())){
            return this.properties.get(PROPS.PATH.toString()).toString();
        }
        return "";
    }

    public String getDescription()
    {
        if(this.properties.containsKey(PROPS.DESCRIPTION.toString())){
            return this.properties.get(PROPS.DESCRIPTION.toString()).toString();
        }
        return "";
    }

    /**
     * Returns null when URI is absent or does not parse, since both failures land in the catch.
     */
    public URI getURI()
    {
        try{
            return new URI(this.properties.get(PROPS.URI.toString()).toString()); 
        } catch(Exception e){
            return null;
        }
    }

    /**
     * Replaces any existing UID with a new random one and returns it.
     */
    public String createUID()
    {
        this.properties.put(PROPS.UID.toString(), UUID.randomUUID().toString());
        return getProperty(PROPS.UID.toString()).toString();
    }

    public String getUID()
    {
        return (String)this.properties.get(PROPS.UID.toString());
    }

    /**
     * Builds "length:key=value;" for each entry in key order, so NAME="a" gives "4:NAME=a;", and
     * turns that text into a name-based UUID, giving beans with equal entries equal keys. An empty
     * map gets a random UUID instead, so two distinct empty beans never compare equal. The text
     * bytes use the platform default charset.
     */
    private String contentHash()
    {
        if (this.contentKey == null)
        {
            StringBuilder content = new StringBuilder();
            for (String key : this.properties.keySet())
            {
                try
                {
                    content.append(key.length()).append(':').append(key).append('=');
                    content.append(this.properties.get(key)).append(';');
                }
                catch (Exception localException)
                {
                }
            }
            if (content.length() == 0)
            {
                this.contentKey = UUID.randomUUID().toString();
            }
            else
            {
                this.contentKey = UUID.nameUUIDFromBytes(content.toString().getBytes()).toString();
            }
        }
        return this.contentKey;
    }

    public int hashCode()
    {
        return contentHash().hashCode();
    }

    /**
     * Two beans are equal when their cached content keys match; because the key is cached, changes
     * made after the first hashCode or equals call do not affect later comparisons.
     */
    public boolean equals(Object obj)
    {
        if(obj==null){
            return false;
        }
        if ((obj instanceof ItemBean)) {
            return contentHash().equals(ItemBean.class.cast(obj).contentHash());
	}
        return false;
    }

    /**
     * Stores the parsed URI as a string, together with MIME and media types derived from the raw
     * argument; a null result from FileUtil.createURIFromString becomes a URISyntaxException.
     */
    public URI setURI(String _aurl)
	throws Exception
    {
        URI url = FileUtil.createURIFromString(_aurl);
        if(url!=null){
            this.properties.put(PROPS.URI.toString(), url.toString()); 
            this.properties.put(PROPS.MIMETYPE.toString(), ContentTypes.getMimeType(_aurl));
            this.properties.put(PROPS.MEDIATYPE.toString(), ContentTypes.getMediaType(_aurl).toString());
            return url;
        } 
        throw new URISyntaxException(_aurl,"URL is invaid");
    }

    public String toString()
    {
        StringBuilder buf = new StringBuilder();
        if(this.properties!=null){
            for (String key : this.properties.keySet())
            {
                try
                {
                    buf.append("[".concat(String.valueOf(key)));
                    buf.append(":");
                    buf.append(this.properties.get(key));
                    buf.append("]");
                }
                catch (Exception ex)
                {
                    buf.append("[EXPN.for key:");
                    buf.append(key);
                    buf.append("]");
                }
            }
        } else {
            buf.append("properties map is null!!");
        }
        return buf.toString();
    }

    public ItemBean()
    {
    }

    public ItemBean(String name, int type)
    {
        this.properties.put(PROPS.NAME.toString(), name);
        this.properties.put(PROPS.TYPE.toString(), Integer.valueOf(type));
        this.properties.put(PROPS.LASTMODIFIED.toString(), new Date());
    }

    public ItemBean(String name, String type)
    {
        this.properties.put(PROPS.NAME.toString(), name);
        this.properties.put(PROPS.TYPE.toString(), type);
        
        Date dt = new Date();
        this.properties.put(PROPS.LASTMODIFIED.toString(), dt);
        this.properties.put(PROPS.CREATED.toString(), dt);
    }

    /**
     * CREATED comes from the file's last-modified time when the URI names a local file. File(URI)
     * throws for other URIs, and the current time is used instead. A file URI for a missing file
     * gives lastModified 0, so CREATED becomes the epoch.
     */
    public ItemBean(String name, String type, String aurl)
	throws Exception
    {
        this.properties.put(PROPS.NAME.toString(), name);
        this.properties.put(PROPS.TYPE.toString(), type.toString());
        URI url = setURI(aurl);
        Date dt = new Date();
        try {
            File f = new File(url);
            this.properties.put(PROPS.CREATED.toString(), new Date(f.lastModified()));
        } catch(Exception fne){
            this.properties.put(PROPS.CREATED.toString(), dt);
        }
        this.properties.put(PROPS.LASTMODIFIED.toString(), dt);
    }

    /**
     * Copies the given entries into the sorted map, so every key must be a non-null String.
     */
    public ItemBean(Map properties)
    {
        this.properties.putAll(properties);
    }

    /**
     * Copies the property entries only: values are shared, and the hidden and read-only sets and
     * the cached content key are not carried over.
     */
    public ItemBean clone()
    {
        ItemBean item = new ItemBean();
        item.getProperties().putAll(this.properties);
        return item;
    }

    public String getParentPath()
    {
        String path = getPath();
        return getParentPath(path);
    }

    /**
     * Cuts at the last '/', so "/a/b/c" gives "/a/b" and "/a" gives "". A path with no '/' makes
     * lastIndexOf return -1 and substring throw; getParentPath() passes the "" that getPath
     * returns when PATH is unset, so that case throws too.
     */
    public static String getParentPath(String path)
    {
        return path.substring(0, path.lastIndexOf("/"));
    }

    /**
     * Adds each bean's own properties map, not a copy, so changes to the returned maps change the
     * beans.
     */
    public static List<Map> collectionBeansToListMap(Collection<ItemBean> beans)
    {
        List<Map> mbeans = new ArrayList<Map>(beans.size());
        for (ItemBean bean : beans)
        {
            try
            {
                mbeans.add(bean.properties);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return mbeans;
    }

    public void setHiddenProperties(Collection<String> props)
    {
        this.hiddenProperties.addAll(props);
    }

    public void setReadOnlyProps(Collection<String> props)
    {
        this.readProperties.addAll(props);
    }

    public Collection<String> getHiddenProperties()
    {
        return this.hiddenProperties;
    }

    public Collection<String> getReadOnlyProperties()
    {
        return this.readProperties;
    }

    public boolean isPropertyHidden(String key)
    {
        return this.hiddenProperties.contains(key);
    }

    public boolean isPropertyReadOnly(String key)
    {
        return this.readProperties.contains(key);
    }

    public void setAllPropertiesReadOnly()
    {
        for (String key : this.properties.keySet()) {
            this.readProperties.add(key);
        }
    }

    public void removeReadOnlyProperty(String key)
    {
        this.readProperties.remove(key);
    }

    /**
     * The element name is the value of the property named propwrapper when that property is set,
     * otherwise propwrapper itself. Keys in ignoreProps and null values are skipped, and Dates are
     * written as epoch milliseconds.
     */
    public static String itemBeanToXML(ItemBean bean, String propwrapper, Collection<String> ignoreProps)
    {
        StringBuilder buf = new StringBuilder();
        
        Map props = bean.getProperties();
        if(bean.getProperty(propwrapper)!=null){
            propwrapper = bean.getProperty(propwrapper).toString();
        }
        buf.append(new StringBuilder().append("<").append(propwrapper).append(">").toString());
        Set<String> itr = props.keySet();
        for (String key : itr)
        {
            if ((!ignoreProps.contains(key)))
            {
                Object val = props.get(key);
                if (val != null)
                {
                    if ((val instanceof Date))
                    {
                        val = Long.valueOf(((Date) val).getTime());
                    }
                    // Every "]]>" inside a value is split across two CDATA sections: "a]]>b"
                    // becomes "a]]]]><![CDATA[>b", which an XML parser reads back as "a]]>b".
                    buf.append(new StringBuilder().append("<").append(key).append("><![CDATA[").append(String.valueOf(val).replace("]]>", "]]]]><![CDATA[>")).append("]]></").append(key).append(">").toString());
                }
            }
        }
        buf.append(new StringBuilder().append("</").append(propwrapper).append(">").toString());
        
        return buf.toString();
    }
    private static void createAndPrintBean(String name,String aurl, String aparent){
        try{
            ItemBean bean = new ItemBean(name,aurl,aparent);
            System.out.println(bean);
        }catch(Exception e){
            System.out.println("EXPN.testCreateBean:"+e+", path:"+aparent);
        }
    }
    /**
     * Converts each value with toString, Dates as epoch milliseconds; an entry with a null value
     * throws inside the try and is left out. The LinkedHashMap keeps the sorted key order.
     */
    public Map<String,String> toStringMap(){
        Map<String,String> stringMap = new LinkedHashMap<String,String>();
        for(String key: this.properties.keySet()){
            try{
                Object val = this.properties.get(key);
                if(val instanceof Date){
                    stringMap.put(key,Long.toString(((Date) val).getTime()));
                } else {
                    stringMap.put(key,val.toString());   
                }
            } catch(Exception e){
            
            }
        }
        return stringMap;
    }
    
    /**
     * Uses propwrapper literally as the element name, skips hidden keys and null values, and
     * escapes values for CDATA the same way itemBeanToXML does.
     */
    public String toXML(String propwrapper)
    {
        StringBuilder buf = new StringBuilder();
        buf.append(new StringBuilder().append("<").append(propwrapper).append(">").toString());
        for (Map.Entry<String, Object> entry : this.properties.entrySet()) {
            if (!this.hiddenProperties.contains(entry.getKey()))
            {
                Object val = entry.getValue();
                if (val != null)
                {
                    if ((val instanceof Date)) {
                        val = Long.valueOf(((Date) val).getTime());
                    }
                    buf.append(new StringBuilder().append("<").append(entry.getKey()).
                               append("><![CDATA[").
                               append(String.valueOf(val).replace("]]>", "]]]]><![CDATA[>")).append("]]></").append(entry.getKey()).append(">").toString());
                }
            }
        }
        buf.append(new StringBuilder().append("</").append(propwrapper).append(">").toString());
        return buf.toString();
    }
    /**
     * Prints the last segment of the parent path: "/a/b/c" gives "/a/b", and the text after its
     * last '/' is "b".
     */
    public static void main(String[] args) throws Exception{
        String parentPath = ItemBean.getParentPath("/a/b/c");
        parentPath = parentPath.substring(parentPath.lastIndexOf("/")+1,parentPath.length());
        System.out.println("Parent path of:"+parentPath);
    }
}
