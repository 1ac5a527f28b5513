/*
 * Holds one sharing target: a type id fixed at construction, plus a resolved activity, a resource
 * id, text and a title, each set and read through plain accessors. The fields that are not set
 * stay null, or 0 for the resource id.
 */
package com.arcsoft.arcnote;

import android.content.pm.ResolveInfo;

public class SharingInfo
{
    /**
     * Ten fixed ids that can be given to the constructor as the type id.
     */
    public final static String ID_MOMENTS = "moments";
    public final static String ID_WECHAT = "wechat";
    public final static String ID_WEIBO = "weibo";
    public final static String ID_RENN = "renren";
    public final static String ID_LINKEDIN = "linkedin";
    public final static String ID_FACEBOOK = "facebook";
    public final static String ID_TWITTER = "twitter";
    public final static String ID_GMAIL = "gmail";
    public final static String ID_EMAIL = "email";
    public final static String ID_MESSAGE = "message";

    private String typeID;
    private ResolveInfo resolveInfo;
    private int resourcID;
    private String text;
    private String groomTitle;
    
    /**
     * The id is stored as given; no check against the constants above is made.
     */
    public SharingInfo(String id)
    {
        typeID = id;
    }
    
    public String getId()
    {
        return typeID;
    }
    
    public ResolveInfo getResolveInfo()
    {
        return resolveInfo;
    }
    
    public void setResolveInfo(ResolveInfo resolveInfo)
    {
        this.resolveInfo = resolveInfo;
    }
    
    public int getResourcID()
    {
        return resourcID;
    }
    
    public void setResourcID(int resourcID)
    {
        this.resourcID = resourcID;
    }
    
    public String getText()
    {
        return text;
    }
    
    public void setText(String text)
    {
        this.text = text;
    }
    
    public String getGroomTitle()
    {
        return groomTitle;
    }
    
    public void setGroomTitle(String groomTitle)
    {
        this.groomTitle = groomTitle;
    }
}
