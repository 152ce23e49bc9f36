/*
 * Holds one raw entry as stored in Firebase or the file database; the defaults apply to any field
 * the source leaves unset.
 */
package com.torbetia.alexandrov.app.model.data;

public class FirebaseBookInfo
{

    public String title = "";
    public String author = "";
    public String desc = "";
    public String cover = "";
    public String url = "";
    public String group = "";
    public String series = "";
    public Long number = 0L;
    public Long gold = 0L;

    public FirebaseBookInfo()
    {

    }

}
