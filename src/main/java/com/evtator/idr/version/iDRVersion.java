/*
 * Holds fixed build identifiers and joins them into version strings. getMajorVersion takes the
 * text after the "idr-reader-" marker in svnUrl and also stores it in MajorVersion. getVersion
 * joins the model, the major version and the revision as model-major-revision.
 */
package com.evtator.idr.version;

/** 版本号类 **/

public class iDRVersion {

    private final String svnUrl = "svn://203.0.113.10/android-app/tags/idr-reader-0100";
    //我们自定义的终端型号
    private final String TerminalModel = "IDR-READER";
    private String MajorVersion = "0100";
    private final String svnRevision = "7544";
    private final String BuildTime = "20210726175951";

    public iDRVersion() {
    }
    public String getMajorVersion(){
        final String MAJOR_REG = "idr-reader-";
        int index = svnUrl.indexOf(MAJOR_REG);
        // The result starts right after the marker, so a path ending in idr-reader-0100 yields
        // 0100.
        MajorVersion = svnUrl.substring(MAJOR_REG.length()+index);
        return MajorVersion;
    }

    //内部版本号,TerminalModel-MajorVersion-svnRevision
    public String getVersion() {
        // Reads the stored MajorVersion, which only getMajorVersion updates; its initial value is
        // the same as the path suffix.
        return TerminalModel+"-"+MajorVersion+"-"+svnRevision;
    }

    public String getBuildTime() {
        return BuildTime;
    }

    public String getSvnRevision(){
        return svnRevision;
    }
    public String getTerminalModel() {
        return TerminalModel;
    }



}
