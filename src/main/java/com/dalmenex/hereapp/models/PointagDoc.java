/*
 * Describes one attached file by name, path, id, size, description and flags; Extension()
 * classifies it from the extension of Name.
 */
package com.dalmenex.hereapp.models;

import com.dalmenex.hereapp.utils.CSUtil;

public class PointagDoc {
    public String Name;
    public String Path;
    public int Id;
    public boolean isFromWeb;
    public String Descrizione;
    public boolean PleaseDelete;
    public long Size;

    public PointagDoc () {
        Name="";
        Path="";
        Id=0;
        isFromWeb=false;
        Descrizione="";
        PleaseDelete=false;
        Size=0L;
    }

    /**
     * The code comes from CSUtil.getFileType, the helper whose codes the map activity switches on.
     */
    public String Extension() {
        String risp=CSUtil.getFileType(CSUtil.getFileExtension(Name));

        return risp;
    }
}
