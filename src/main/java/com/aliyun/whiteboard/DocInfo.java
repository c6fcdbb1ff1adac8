/*
 * Plain holder pairing a configuration string with document data, both public and mutable.
 */
package com.aliyun.whiteboard;

public class DocInfo{
    public String configData;
    public String docData;

    public DocInfo(String configData,String docData){
        this.configData =configData;
        this.docData = docData;
    }
}
