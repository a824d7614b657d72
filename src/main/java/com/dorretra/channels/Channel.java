/*
 * Holds one selectable channel's display title, subtitle, number, drawable resource id and
 * address; only the title, the number as text and the icon id can be read back.
 */
package com.dorretra.channels;

public class Channel
{
    private String title = "";
    private String subtitle = "";
    private int number = 0;
    private int iconResId = -1;
    private String address = "";
    
    public Channel(String title,String subtitle, int number, int iconResId,String address)
    {
        // The stored title always ends in " CHANNEL", so "News" becomes "News CHANNEL".
        this.title = title + " CHANNEL";
        this.subtitle = subtitle;
        this.number = number;
        this.iconResId = iconResId;
        this.address = address;
    }
   
    public String getTitle()
    {
    	return this.title;
    }
    
    public String getNumberText()
    {
        return String.valueOf(number);
    }
   
    public int getIconResId()
    {
        return iconResId;
    }
}
