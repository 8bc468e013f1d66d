/*
 * Activity that shows the bundled template set's name, author, version, description and preview
 * gallery, and installs the templates by copying each one's .xml, .png and _ef.jpg assets into a
 * directory named after the set's path tag. Copying runs on a worker thread that posts progress
 * and completion messages to mHandler on the UI thread. mInstallStep tracks state: 0 idle or
 * stopped early, 1 copying, 2 finished. The back key during copying can request a stop. Closing
 * after a full install asks the system to uninstall this package.
 */
package mineRio.Android.GScene.xmas2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GSceneInstaller extends Activity {
	
	private final String TAG="GSceneInstall";
	private final String mTemplateBasePath="/sdcard/Camera360/Template/";
	private Gallery myGallery;
	private Button btnStart;
	private ProgressBar mProgressBar;
	private TextView tvPercent,tvName,tvDesc;
	
	/**
	 * Set from the UI thread when the user confirms stopping; the worker checks it once after each
	 * item.
	 */
	private boolean mExitThread;
	
	private AssetsInfo mAssetsInfo=null;
	private Thread mInstallThread=null;
	
	/**
	 * Count of templates already processed; it persists after a stop, so the next start resumes
	 * from that index instead of from zero.
	 */
	private int mCurrCount=0;
	
	private int mInstallStep=0;
	
	private String mTypePath="";
	private String mTemplatePath="";
	
	
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        
        // Init must run before SetViewControl, because the views are filled from mAssetsInfo.
        setContentView(R.layout.main);
        
        setTitle(R.string.Title);
        
        Init();
        SetViewControl();
   }
    
    private void SetViewControl()
    {
 		btnStart = (Button)findViewById(R.id.btnStart);
		btnStart.setOnClickListener(new View.OnClickListener() 
		{  
			public void onClick(View v)
			{
				StartInstall();
			}
		});
		
		tvName=(TextView)findViewById(R.id.textName);
		tvName.setText(mAssetsInfo.mTag_TypeName);
		
		tvDesc=(TextView)findViewById(R.id.TextDesc);
		String strDesc=getString(R.string.Author)+":" +
					   mAssetsInfo.mTag_Author+"\n" +
					   "Ver: "+mAssetsInfo.mTag_Ver+"\n"+
					   mAssetsInfo.mTag_Desc;
		tvDesc.setText(strDesc);
 		
		tvPercent=(TextView)findViewById(R.id.TextPercent);
		tvPercent.setText("0/"+Integer.toString(mAssetsInfo.getCount()));
		
		mProgressBar=(ProgressBar)findViewById(R.id.progressbar);
		mProgressBar.setMax(mAssetsInfo.getCount());
		
		myGallery = (Gallery)findViewById(R.id.myGallery);
				
		SetGalleryData();
    }
    
    private void Init()
    {
    	mCurrCount=0;
    	mInstallStep=0;
    	
    	mAssetsInfo=new AssetsInfo(this);
    	
    	mTypePath=mAssetsInfo.mTag_TypePath;
    	
    	// E.g. a path tag of "xmas" gives mTemplateBasePath + "xmas/"; the trailing slash lets
    	// InstallOne append file names directly.
    	mTemplatePath=mTemplateBasePath+mTypePath+"/";    	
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
    
    private final int msgStepPercent=100;
    private final int msgFIN=101;

    /**
     * Does nothing while a worker exists. It also stops if the target directory cannot be created.
     * The loop counts every item, whether or not its copy succeeded, and reaching the total sets
     * step 2 and sends msgFIN.
     */
    private void StartInstall()
    {
    	if(mInstallThread==null)
    	{
    		final int iAllCount=mAssetsInfo.getCount();
    		
    		mInstallStep=0;
    		
    		LogI("AllCount",iAllCount);

    		boolean bOK=true;
    		
    		File myFile=new File(mTemplatePath);
    		if(!myFile.exists())
    			bOK=myFile.mkdirs();
    		
    		if(bOK)
    		{			
    			mExitThread=false;
        		
    			mInstallThread=new Thread(new Runnable()
    			{
					@Override
					public void run() 
					{
						mInstallStep=1;
						
						for(int i=mCurrCount;i<iAllCount;i++)
						{
							LogI("Install Index",i);
							InstallOne(i);												
							mCurrCount++;
							Message msg = new Message();
			                msg.what = msgStepPercent;
			                mHandler.sendMessage(msg);
			                
			                if(mExitThread)
			                	break;
						}
						
						// Cleared before the step is set, so a new StartInstall can begin once
						// this loop ends.
						mInstallThread=null;
						
				    	if(mCurrCount<iAllCount)
				    		mInstallStep=0;
				    	else
				    	{
				    		mInstallStep=2;
				    		// 安装完成事件
				            Message msg = new Message();
				            msg.what = msgFIN;
				            mHandler.sendMessage(msg);
				    	}
				    	
				    	LogI("Install Thread Exit");					
					}
    			});
    		
    			mInstallThread.start();    			
    		}
    	}    	
    }
    
    /**
     * The .png and _ef.jpg copies are tried only after the .xml copy succeeds. Their results are
     * ignored, so the return value reflects the .xml copy alone.
     */
    private boolean InstallOne(int Index)
    {
    	boolean bOK=false;
    	
    	String strBase=mAssetsInfo.getBaseName(Index);
    	String strSrcFile="",strDstFile="";
    	
    	if(strBase!=null)
    	{    	
	    	strSrcFile=strBase + ".xml";
	    	strDstFile=mTemplatePath + strSrcFile;
	    	
	    	bOK=mAssetsInfo.CopyFile(strSrcFile, strDstFile);
    	
	    	if(bOK)
	    	{
		    	strSrcFile=strBase + ".png";
		    	strDstFile=mTemplatePath + strSrcFile;
			    	
		    	mAssetsInfo.CopyFile(strSrcFile, strDstFile);
			    	
		    	if(bOK)
		    	{
		    		strSrcFile=strBase + "_ef.jpg";
			    	strDstFile=mTemplatePath + strSrcFile;
			    	    		
			    	mAssetsInfo.CopyFile(strSrcFile, strDstFile);
		    	}
		    }
    	}
    	
    	return bOK;
    }
    
	// Handler 消息  
	private Handler mHandler = new Handler() 
	{  
		public void handleMessage(Message msg) 
		{  
			switch (msg.what) 
			{  
				case msgStepPercent:  
					// Shows progress as done/total, e.g. "3/10"; the bar's maximum was set to the
					// same total in SetViewControl.
					tvPercent.setText(Integer.toString(mCurrCount)+"/"+Integer.toString(mAssetsInfo.getCount()));
					mProgressBar.setProgress(mCurrCount);
					break;  
				
				case msgFIN:
					new AlertDialog.Builder(GSceneInstaller.this)  
			    	 .setTitle(R.string.tips_TipTitle) 
			    	 .setMessage(R.string.tips_Quit)  
			    	 .setPositiveButton("OK",   
			    			new DialogInterface.OnClickListener()   
			    			{  
			    			public void onClick(DialogInterface dialoginterface, int i)   
				    				{
				    					// Finishing the activity leads to onDestroy, which, with
				    					// step 2, starts the uninstall request.
				    					GSceneInstaller.this.finish();
				    				}
			    			})
			    	 .show();
			    	break;
				  
				default:  
				   break;  
				}  
			}  
		};
		
	/**
	 * Templates whose _ef.jpg cannot be opened or decoded are left out, so gallery positions may
	 * not line up with base-name indexes.
	 */
	private void SetGalleryData()
	{
	    String baseFileName="";
	    String jpgFileName="";
	    
	    Bitmap bm;
	    InputStream is;
	    
	    List<Map<String,Object>> myItems = new ArrayList<Map<String,Object>>(); 	    
	    Map<String, Object> myItem;
	    
	    int iCount= mAssetsInfo.getCount();
	    
	    for(int i=0;i<iCount;i++)
	    {
	    	baseFileName=mAssetsInfo.getBaseName(i);
	    	jpgFileName=baseFileName+"_ef.jpg";
	    	
	    	bm=null;
	    	
	    	try
	    	{
	    		is=mAssetsInfo.getStreamFromFile(jpgFileName);
	    		if(is!=null)
	    		{
	    			LogI("Get Image",i);
	    			bm = BitmapFactory.decodeStream(is);
	    			is.close();
	    		}	    		
	    	}
	    	catch(Exception e)
	    	{
	    	}
	    	
	    	if(bm!=null)
	    	{
	    		myItem=new HashMap<String, Object>();
	    		myItem.put("ItemImage", bm);
	    		
	    		myItems.add(myItem);
	    	}	    
	    }	    
	    
	    IconSimpleAdapter adapter = new IconSimpleAdapter(this, new String[]  
	                { "ItemImage" },  
	                myItems);    
	    myGallery.setAdapter(adapter);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean bContinue=true;
		
		switch (keyCode)
	    {
	        case KeyEvent.KEYCODE_BACK:
	     		// While copying, the key is consumed and a confirmation is shown. Choosing Yes
	     		// only sets the stop flag, and the worker finishes its current item first.
	     		if(mInstallStep==1)
	    		{
	    			bContinue=false;
	    			new AlertDialog.Builder(GSceneInstaller.this)  
	       	    	 .setTitle(R.string.tips_TipTitle) 
	       	    	 .setMessage(R.string.tips_Installing)
	       	    	 .setNegativeButton("No", null)
	       	    	 .setPositiveButton("Yes",   
	       	    			new DialogInterface.OnClickListener()   
	       	    			{  
	       	    			public void onClick(DialogInterface dialoginterface, int i)   
	       		    				{
	       	    					mExitThread=true;
	       		    				
	       		    				}
	       	    			})
	       	    	 .show();
	    			
	    			};
	    		break;
	    }
	    
		if(bContinue)
			return super.onKeyDown(keyCode, event); 
		else
			return false;
	} 
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// Only after every template was copied; a stopped or never-started install leaves the
		// package in place.
		if(mInstallStep==2)
			UninstallSelf();
	}
	
    private void UninstallSelf()
    {
		// Asks the system to show its uninstall screen for this app's own package; the user still
		// confirms there.
		Uri packageURI = Uri.parse("package:"+getPackageName()); 
		Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);         
		startActivity(uninstallIntent);
    }
}
