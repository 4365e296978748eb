/*
 * A mutable holder for one dex's path, folder path and version string, printable for logs.
 */
package com.ibimuyu.framework.pub;

public class LoadDexInfo {
	public String path;
	public String dirPath;
	public String version;

	@Override
	public String toString() {
		return "LoadDexInfo[path=" + path + ", dirPath=" + dirPath + ", version=" + version + "]";
	}
}
