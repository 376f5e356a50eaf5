/*
 * Describes one release of an application: its two ids plus lists of files, links and registry
 * entries, each entry held in one of the nested classes. Entries are added one at a time through
 * the Add methods or swapped wholesale with the setters. PrintObject renders the ids and every
 * list as a readable text dump.
 */
package dravaria.android.aMobis.webServiceData;

import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

public class ReleaseInfo{

	long _applicationId;
	long _releaseId;
	Vector<FileInfo> _fileList;
	Vector<LinkInfo> _linkList;
	Vector<RegistryInfo> _registryList;
	
	/**
	 * Starts both ids at 0 and every list empty, so PrintObject works on a fresh instance.
	 */
	public ReleaseInfo(){
		_applicationId=0;
		_releaseId=0;
		_fileList = new Vector<ReleaseInfo.FileInfo>();
		_linkList = new Vector<ReleaseInfo.LinkInfo>();
		_registryList = new Vector<ReleaseInfo.RegistryInfo>();
	}
	
	/**
	 * Same as the default constructor but with both ids supplied.
	 */
	public ReleaseInfo(long appId, long releaseId){
		_applicationId=appId;
		_releaseId=releaseId;
		_fileList = new Vector<ReleaseInfo.FileInfo>();
		_linkList = new Vector<ReleaseInfo.LinkInfo>();
		_registryList = new Vector<ReleaseInfo.RegistryInfo>();
	}
	
	public long get_applicationId() {
		return _applicationId;
	}
	public void set_applicationId(long _applicationId) {
		this._applicationId = _applicationId;
	}
	public long get_releaseId() {
		return _releaseId;
	}
	public void set_releaseId(long _releaseId) {
		this._releaseId = _releaseId;
	}

	/**
	 * Appends in call order; duplicates are kept, and PrintObject lists entries in this same
	 * order.
	 */
	public void AddFileInfo(FileInfo fileInfo){
		_fileList.addElement(fileInfo);
	}
	
	public void AddLinkInfo(LinkInfo linkInfo){
		_linkList.addElement(linkInfo);
	}
	
	public void AddRegistryInfo(RegistryInfo registryInfo){
		_registryList.addElement(registryInfo);
	}
	
	/**
	 * Returns the live list, so changes made through it show up in this object.
	 */
	public Vector<FileInfo> get_fileList() {
		return _fileList;
	}

	/**
	 * Replaces the list reference; passing null makes PrintObject throw when it calls size().
	 */
	public void set_fileList(Vector<FileInfo> _fileList) {
		this._fileList = _fileList;
	}

	public Vector<LinkInfo> get_linkList() {
		return _linkList;
	}

	public void set_linkList(Vector<LinkInfo> _linkList) {
		this._linkList = _linkList;
	}

	public Vector<RegistryInfo> get_registryList() {
		return _registryList;
	}

	public void set_registryList(Vector<RegistryInfo> _registryList) {
		this._registryList = _registryList;
	}

	/**
	 * Builds the text by concatenation, emitting a section only when its list is non-empty. With
	 * two files and no links or registry entries, the result is the two id lines, then "2 FileInfo
	 * Object found:", then two blocks of field lines, each closed by a dashed line.
	 */
	public String PrintObject(){
		String output="RELEASEINFO:\nApplication ID: " + _applicationId + "\n" ;
		output = output + "ReleaseID: " + _releaseId + "\n";
		
		if (_fileList.size()>0){
			output = output + _fileList.size() + " FileInfo Object found:\n";
			Enumeration<FileInfo> enumeration=_fileList.elements();
			while (enumeration.hasMoreElements()){
				FileInfo tmpFileInfo = enumeration.nextElement();
				output=output + "FileId: " + tmpFileInfo.Id + "\n";
				output=output + "FilePath: " + tmpFileInfo.FilePath + "\n";
				output=output + "FileReleaseId: " + tmpFileInfo.ReleaseId + "\n";
				output=output + "Comment: " + tmpFileInfo.Comment + "\n";
				// CreationDate and ModificationDate are dereferenced with toString(), so each
				// FileInfo must have both set before printing.
				output=output + "CreationDate: " + tmpFileInfo.CreationDate.toString() + "\n";
				output=output + "DeleteIfExists: " + tmpFileInfo.DeleteIfExists + "\n";
				output=output + "ExecuteFlag: " + tmpFileInfo.ExecuteFlag + "\n";
				output=output + "MainExecutable: " + tmpFileInfo.MainExecutable + "\n";
				output=output + "ModificationDate: " + tmpFileInfo.ModificationDate.toString() + "\n";			
				output=output + "NoOverwrite: " + tmpFileInfo.NoOverwrite + "\n";
				output=output + "PartOfUpdater: " + tmpFileInfo.PartOfUpdater + "\n";
				output=output + "SizeByte: " + tmpFileInfo.SizeByte + "\n";
				output=output + "PackageName: " + tmpFileInfo.PackageName + "\n";
				output=output + "Version: " + tmpFileInfo.Version + "\n";
				output=output +"---------------------------------------------\n";
			}
		}
	
		if (_linkList.size()>0){
			output = output + _linkList.size() + " LinkInfo Object(s) found:\n";
			Enumeration<LinkInfo> enumeration=_linkList.elements();
			while (enumeration.hasMoreElements()){
				LinkInfo tmpLinkInfo = enumeration.nextElement();
				output=output + "LinkId: " + tmpLinkInfo.Id + "\n";
				output=output + "LinkPath: " + tmpLinkInfo.LinkPath + "\n";
				output=output + "LinkTarget: " + tmpLinkInfo.LinkTarget + "\n";
				output=output + "ReleaseId: " + tmpLinkInfo.ReleaseId + "\n";
				output=output +"----------------------------------------------\n";
			}
		}
		
		if (_registryList.size()>0){
			output = output + _registryList.size() + " RegistryInfo Object(s) found:\n";
			Enumeration<RegistryInfo> enumeration=_registryList.elements();
			while (enumeration.hasMoreElements()){
				RegistryInfo tmpRegistryInfo = enumeration.nextElement();
				output=output + "RegId: " + tmpRegistryInfo.Id + "\n";
				output=output + "RegKey: " + tmpRegistryInfo.Key + "\n";
				output=output + "RegName: " + tmpRegistryInfo.Name + "\n";
				output=output + "RegType: " + tmpRegistryInfo.RegType + "\n";
				output=output + "ReleaseId: " + tmpRegistryInfo.ReleaseId + "\n";
				output=output + "Type: " + tmpRegistryInfo.Type + "\n";
				output=output + "Value: " + tmpRegistryInfo.Value + "\n";
				output=output +"----------------------------------------------\n";
			}
		}
		
		return output;
	}
	/**
	 * Public fields with no accessors; callers fill them directly.
	 */
	public static class FileInfo{
		public long Id;
		public String FilePath;
		public long ReleaseId;
		public int SizeByte;
		public String Comment;
		public Date CreationDate;
		public Date ModificationDate;		
		public boolean MainExecutable;
		public boolean DeleteIfExists = false;
		public boolean ExecuteFlag;
		public boolean NoOverwrite;
		public boolean PartOfUpdater;
		public String PackageName;
		/**
		 * Starts at Integer.MIN_VALUE rather than 0, so an unset version can be told from version
		 * 0.
		 */
		public int Version = Integer.MIN_VALUE;
		public String Md5Hash;
	}
	
	public static class LinkInfo{
		public long Id;
		public String LinkPath;
		public String LinkTarget;
		public long ReleaseId;
	}
	
	/**
	 * RegType is reachable both as a public field and through getRegType, which returns the same
	 * value.
	 */
	public static class RegistryInfo{
		public long Id;
		public String Key;
		public String Name;
		public String RegType;
		public String getRegType() {
			return RegType;
		}

		public long ReleaseId;
		/**
		 * Type is a byte, unlike the String RegType, so PrintObject prints it as a number.
		 */
		public byte Type;
		public String Value;
	}
	

}
