/*
 * Reads an Info.xml asset into public description fields and collects the base names of template
 * sets found in the asset root, both during construction. A base name counts as a template only
 * when an .xml asset has a matching .png and _ef.jpg asset, compared without regard to case.
 * Afterwards callers walk the list with getCount and getBaseName, then copy assets out with
 * CopyFile or open them with getStreamFromFile. Failures are caught inside each method, so the
 * object is always built even when assets are missing.
 */
package mineRio.Android.GScene.xmas2;

import android.content.Context;
import android.content.res.AssetManager;
import android.sax.Element;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class AssetsInfo
{
	private final String TAG="GSceneInstall";
	
    private final String tag_root="info";	
	private final String tag_name="name";
	private final String tag_name_cn="name_cn";
	private final String tag_path="path";
	private final String tag_desc="desc";
	private final String tag_author="author";
	private final String tag_ver="ver";	

	/**
	 * Public results of GetInfo; each is overwritten with whatever the map holds, so a tag absent
	 * from Info.xml leaves its field null rather than "test".
	 */
	public String mTag_TypeName="test";
	public String mTag_TypePath="test";
	public String mTag_Desc="test";
	public String mTag_Author="test";
	public String mTag_Ver="test";

	private Context mContext;
	private AssetManager mAssManager;	
	/**
	 * Base names keep their original case, e.g. "Snow" for "Snow.XML", and are later used to
	 * rebuild asset names.
	 */
	private ArrayList<String> mBaseFileList;

	public AssetsInfo(Context context)
	{
		mContext=context;
		mAssManager = mContext.getAssets();
		
		mBaseFileList=new ArrayList<String>();
				
		GetInfo();
		GetValidTemplateFiles();
	}
	
	private void LogI(String msg)
	{
		Log.i(TAG,msg);
	}
	
	private void LogI(int value)
	{
		LogI(Integer.toString(value));
	}
	
	private void LogI(String msg,int value)
	{
		LogI(msg+":"+Integer.toString(value));
	}
	
	private void LogI(String msg1,String msg2)
	{
		LogI(msg1+":"+msg2);
	}
	
	private void GetInfo()
    {
    	try
    	{
    		String strFileName="Info.xml";
    		
    		Map<String, String> myInfo = new HashMap<String, String>();

    		readXMLFile(strFileName,myInfo);
    		
    		Locale locale=Locale.getDefault();
    		
    		// Locale.equals compares language and country, so only zh_CN and plain zh pick the
    		// name_cn text; zh_TW or en_US fall back to name.
    		if(locale.equals(Locale.CHINA) || locale.equals(Locale.CHINESE))
    			mTag_TypeName=myInfo.get(tag_name_cn);
    		else
    			mTag_TypeName=myInfo.get(tag_name);
    		
    		mTag_TypePath=myInfo.get(tag_path);
    		mTag_Desc=myInfo.get(tag_desc);
    		mTag_Author=myInfo.get(tag_author);
    		mTag_Ver=myInfo.get(tag_ver);
    	}
       	catch(Exception e) 
    	{
       	}   	
    }
	
	/**
	 * Registers one end-text listener per known child of the <info> root, then parses the asset;
	 * the listeners fill myInfo while parsing runs. A parse error is only logged, so myInfo may be
	 * left partly or wholly empty.
	 */
	private void readXMLFile(String xmlFile,final Map<String, String> myInfo)
	{
		LogI("read xml");
		RootElement root = new RootElement(tag_root);
		
		GetXmlProperty(root,tag_name,myInfo);
		GetXmlProperty(root,tag_name_cn,myInfo);
		GetXmlProperty(root,tag_path,myInfo);	
		GetXmlProperty(root,tag_desc,myInfo);
		GetXmlProperty(root,tag_author,myInfo);
		GetXmlProperty(root,tag_ver,myInfo);
		
		InputStream ins=null;
	    try
	    {				
	    	SAXParserFactory spf = SAXParserFactory.newInstance();
	    	spf.setNamespaceAware(true);
	    	SAXParser sp = spf.newSAXParser();
	    	XMLReader xr = sp.getXMLReader();
	    	xr.setContentHandler(root.getContentHandler());
	    	ins=mAssManager.open(xmlFile);
	    	InputSource is = new InputSource(ins);
	    	xr.parse(is);
	    }
	    catch (Exception e) 
	    {
			Log.e(TAG,xmlFile+":"+e.toString());
		}
	    finally
	    {
	    	try { if(ins!=null) ins.close(); } catch(IOException e) {}
	    }
	}
	
	/**
	 * Only direct children of the root element are matched; if a tag appears twice, the later body
	 * replaces the earlier one in the map.
	 */
	private void GetXmlProperty(RootElement root,final String tag,final Map<String, String> myInfo)
	{
		Element element = root.getChild(tag);
		element.setEndTextElementListener(new EndTextElementListener() {
		      @Override
		      public void end(String body)
		      {
		    	  myInfo.put(tag, body);
		    	  LogI(tag,body);
		    	  }
		    	});
	}

	private void GetValidTemplateFiles()
	{
		String[] arrAllList;		
		String strFileName,strBaseFile;
		
		boolean bOK;
		
		try
		{
			// An empty path lists the top level of the assets folder, and the same array is reused
			// for every match check.
			arrAllList = mAssManager.list("");
			
			if(arrAllList!=null)
			{			
				for(int i=0;i<arrAllList.length;i++)
				{				
					strBaseFile=arrAllList[i];
					
					strFileName=strBaseFile.toLowerCase();
			
					bOK=strFileName.endsWith(".xml");
				
					if(bOK)
					{
						// Drops the four-character ".xml" suffix, whose case may differ from
						// ".xml" since the test used the lowercased name.
						strBaseFile=strBaseFile.substring(0, strBaseFile.length()-4);
						
						if(IsValidTemplateFile(strBaseFile,arrAllList))
						{
							mBaseFileList.add(strBaseFile);
							Log.i(TAG,strBaseFile);
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}
	
	/**
	 * Linear scan over all asset names, lowercased on both sides; e.g. base "Snow" matches
	 * "snow.png" and "SNOW_EF.JPG". It stops early once both are seen and returns true only if
	 * both exist.
	 */
	private boolean IsValidTemplateFile(String strBaseFile,String [] arrAllList)
	{
		boolean bPngFound=false,bJpgFound=false;
		
		String strPngFile=strBaseFile.toLowerCase() + ".png";
		String strJpgFile=strBaseFile.toLowerCase() + "_ef.jpg";
		String strFileName;
		int iCount=arrAllList.length;
		
		for(int i=0;i<iCount;i++)
		{
			strFileName=arrAllList[i].toLowerCase();
			
			if(strFileName.equals(strPngFile))
				bPngFound=true;
			
			if(strFileName.equals(strJpgFile))
				bJpgFound=true;
		
			if(bPngFound && bJpgFound)
				break;
		}
		
		return (bPngFound && bJpgFound);
	}
	
	/**
	 * Streams an asset to a filesystem path in 4096-byte chunks after deleting any existing
	 * destination. It returns true only when the whole copy and close finish; any exception, such
	 * as a missing asset or a missing parent directory, yields false.
	 */
	public boolean CopyFile(String strSrcFile,String strDstFile)
	{
		boolean bOK=false;
		InputStream is=null;
		FileOutputStream fos=null;
		
		try 
		{
			is = mAssManager.open(strSrcFile);
			
			File dstFile=new File(strDstFile);
			
			if(dstFile.exists())
				dstFile.delete();
			
			fos = new FileOutputStream(strDstFile);  
			
			byte[] buf = new byte[4096];
			int bytesRead;  
			while ((bytesRead = is.read(buf)) != -1)
			{  
				fos.write(buf, 0, bytesRead);
			}  
			
	        fos.flush();
	        fos.close();  	        
        	buf=null;
            //释放InputStream   
            is.close();	

            bOK=true;
            System.gc();  		
		}
		catch(Exception e)
		{
		}
		finally
		{
			try { if(fos!=null) fos.close(); } catch(IOException e) {}
			try { if(is!=null) is.close(); } catch(IOException e) {}
		}
			
		return bOK;
	}
	
	public int getCount()
	{
		return mBaseFileList.size();
	}
	
	/**
	 * Returns null for an out-of-range index instead of throwing, which InstallOne checks for.
	 */
	public String getBaseName(int Index)
	{
		if(Index>=0 && Index<mBaseFileList.size())
			return mBaseFileList.get(Index);
		else
			return null;
	}
	
	/**
	 * Returns null when the asset cannot be opened; the caller owns the stream and must close it.
	 */
	public InputStream getStreamFromFile(String strFileName)
	{
		InputStream ins=null;
		
		try
		{
			ins=mAssManager.open(strFileName);
		}
		catch(IOException e)
		{
		}
		
		return ins;
	}
}
