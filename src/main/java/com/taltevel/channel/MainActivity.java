/*
 * A demo screen wires five buttons to a plugin interface for login, payment, entering the game,
 * exit and logout, and reports every outcome only through log output. On creation it either
 * finishes at once when it was relaunched to the front, or it stores the launch intent's data
 * string in the PlatformState singleton and then initializes the plugin with a small JSON config.
 * After a successful login it reads userId and token from the result JSON, builds an XML request
 * in FirstWriteXml, and hands that request to postErating. postErating sends it on a background
 * thread to a URL taken from metadata and pulls result_code and user_name out of the XML reply.
 * Pause, resume and activity results are forwarded to the plugin.
 */
package com.taltevel.channel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.widget.Button;

import cn.uc.gamesdk.demo.R;

import com.taltevel.helper.Listener;
import com.taltevel.helper.PluginInterface;
import com.taltevel.helper.utils.Helper;
import com.taltevel.helper.utils.Logger;
import com.taltevel.helper.utils.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MainActivity extends Activity implements View.OnClickListener
{
	private Button mLoginButton;
	private Button mPayButton;
	private Button mExitButton;
	private Button mEnterGame;
	private Button mLogout;
	/**
	 * Set only when this instance finishes itself early in onCreate.
	 */
	public boolean mRepeatCreate = false;
	/**
	 * Created only in the non-relaunch branch of onCreate; the lifecycle and click handlers all
	 * call through it.
	 */
	private PluginInterface mPluginInterface;

	/**
	 * Returns the intent's data URI as a string, or null when the intent is null or carries no
	 * data.
	 */
	private String getPullupInfo(Intent intent){
    	String pullupInfo = null;
    	if(intent == null){
    		Logger.d("intent:"+intent);
    	}else{
    		pullupInfo = intent.getDataString();
    		Logger.d("intent:"+intent+"pullupInfo:"+pullupInfo);
    	}
    	return pullupInfo;
    }
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.drawable.abc_ab_bottom_solid_dark_holo);
		mLoginButton = (Button) findViewById(R.anim.abc_fade_in);
		mPayButton = (Button) findViewById(R.anim.abc_slide_in_bottom);
		mExitButton = (Button) findViewById(R.anim.abc_slide_out_bottom);
		mEnterGame = (Button) findViewById(R.anim.abc_fade_out);
		mLogout = (Button) findViewById(R.anim.abc_slide_in_top);
		mEnterGame.setOnClickListener(this);
		mLoginButton.setOnClickListener(this);
		mPayButton.setOnClickListener(this);
		mExitButton.setOnClickListener(this);
		mLogout.setOnClickListener(this);
		// When the launch brought an existing task to the front, this duplicate instance finishes
		// instead of initializing the plugin a second time.
		if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0)
		{
			Logger.i("onCreate with flag FLAG_ACTIVITY_BROUGHT_TO_FRONT");
			mRepeatCreate = true;
			finish();
		}else {
			// Stored before the plugin init call, because PlatformState.init copies this value
			// into the SDK params it builds.
			PlatformState.getInstance().setPullUpInfo(getPullupInfo(getIntent()));
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("gameId", "2244");
				mPluginInterface = new PluginInterface();
				boolean isLog = true;
				Logger.d(isLog + "");
				// Every init callback below only logs, so a failed init leaves the buttons active
				// with no visible signal.
				mPluginInterface.TALTEVELInit(this,jsonObject.toString(), new Listener.InitListener() {

					@Override
					public void onInitFailed() {
						Log.i("LK_Platform","onInitFailed:");
					}

					@Override
					public void onInitSuccess(String result) {
						Log.i("LK_Platform","onInitSuccess:"+result);
					}
					@Override
					public void onLogoutSuccess() {
						Log.i("LK_Platform","onLogoutSuccess");
					}

					@Override
					public void onSwitchAccountSuccess(String result) {
						Log.i("LK_Platform","onSwitchAccountSuccess:"+result);

					}

					@Override
					public void onSwitchAccountFailed(int errorCode) {
						Log.i("LK_Platform","onSwitchAccountFailed:"+errorCode);
					}

				});
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}
	@Override
	protected void onPause()
	{
		super.onPause();
		// Lifecycle events are forwarded after the framework call so that the plugin sees the same
		// pause and resume order as the activity.
		mPluginInterface.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		mPluginInterface.onResume();
	}
	
	@Override
	public void onClick(View v)
	{
		// Dispatches on the view id, using the same resource ids that were bound to the buttons in
		// onCreate.
		if (v.getId() == R.anim.abc_fade_in)
		{
			JSONObject j = new JSONObject();
			try {
				j.put("loginType", "QQ");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			mPluginInterface.TALTEVELLogin(this, j.toString(), new Listener.LoginListener() {
				@Override
				public void onloginFailed(int errorCode, String errorMsg) {
					Log.i("LK_Platform","onloginFailed:"+errorCode);
				}

				@Override
				public void onLoginSuccess(String result) {
					Log.i("LK_Platform","onLoginSuccess:"+result);
					String userId = "";
					String token = "";
					try {
						// If the result is not valid JSON, userId and token stay as empty strings
						// and the XML request is still built and sent with them.
						JSONObject jsLogin = new JSONObject(result);
						userId =  jsLogin.optString("userId");
						token = jsLogin.optString("token");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					// Passes the gameId held in the shared User class, not the gameId from the
					// init config; the returned string is ignored.
					FirstWriteXml(User.gameId,userId,token);
				}

				@Override
				public void onLoginCancel() {
					Log.i("LK_Platform","onLoginCancel:");
				}
			});

		}else if (v.getId() == R.anim.abc_slide_in_bottom)
		{
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("productDesc","10蓝钻");
				jsonObject.put("goodsNum","10");
				// The product description and goods count travel as a JSON extras string after the
				// positional arguments; all three pay callbacks only log.
				mPluginInterface.TALTEVELPay(this,"1","fsafafs","蓝钻","123456",jsonObject.toString(),new Listener.PayListener() {
					@Override
					public void onPaySuccess(String result) {
						Log.i("LK_Platform","onPaySuccess:");
					}

					@Override
					public void onPayFailed() {
						Log.i("LK_Platform","onPayFailed:");
					}

					@Override
					public void onPayCancel() {
						Log.i("LK_Platform","onPayCancel:");
					}
				});
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}else if (v.getId() == R.anim.abc_slide_out_bottom)
		{
			mPluginInterface.TALTEVELExit(this,new Listener.ExitListener() {

				@Override
				public void onExitSuccess() {
					Log.i("LK_Platform","onExitSuccess:");
					// Ends the whole process once the SDK confirms exit; a cancel keeps the app
					// running.
					System.exit(0);
				}

				@Override
				public void onExitCancel() {
					Log.i("LK_Platform","onExitCancel:");
				}
			});
		}else if (v.getId() == R.anim.abc_fade_out){
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("userName", "player@mail.example");
				jsonObject.put("serverId", "223990");
				jsonObject.put("vipLevel", "10");
				jsonObject.put("roleId", "11");
				jsonObject.put("roleName", "aa");
				jsonObject.put("roleLevel", "1");
				jsonObject.put("serverName", "aaa");
				jsonObject.put("roleUnion", "aa");
				jsonObject.put("roleBalance", "0");
				// Role details are sent as a JSON string, and every value is given as a string,
				// numeric fields included.
				mPluginInterface.TALTEVELEnterGame(jsonObject.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}else if(v.getId() == R.anim.abc_slide_in_top){
			mPluginInterface.TALTEVELLogout(this,"",new Listener.LogoutListener() {
				@Override
				public void onLogoutSuccess() {
					Log.i("LK_Platform","onLogoutSuccess:");
				}
			});
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded so the plugin can handle results from activities it launched.
		mPluginInterface.onActivityResult(requestCode, resultCode, data);
		
	}



	/**
	 * The request runs on its own thread because Android rejects network calls on the main thread.
	 * Any exception from the network or stream steps is caught by the outer catch and only
	 * printed, and the finally block disconnects in every case.
	 */
	private void postErating(final String params){
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection conn = null;
				try {
				    byte[] xmlbyte = params.getBytes("UTF-8");
				    URL url = new URL(Helper.getMeteDataByKey(MainActivity.this, "erating_url"));
					conn = (HttpURLConnection) url.openConnection();
					conn.setConnectTimeout(5 * 1000);
					conn.setDoOutput(true);// 允许输出
					conn.setDoInput(true);
					conn.setUseCaches(false);  // 不允许使用缓存
					conn.setRequestMethod("POST");  //请求方式
					conn.setRequestProperty("Connection", "Keep-Alive");// 维持长连接
					conn.setRequestProperty("Charset", "UTF-8");
					// The length is the UTF-8 byte count, not the character count, so a body with
					// multibyte characters still gets the correct value.
					conn.setRequestProperty("Content-Length", String.valueOf(xmlbyte.length));
					conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
					conn.setRequestProperty("X-ClientType", "2");
					conn.getOutputStream().write(xmlbyte);//输出xml
					conn.getOutputStream().flush();
					conn.getOutputStream().close();
					// A non-200 status is only logged. For error statuses getInputStream then
					// throws, and the outer catch handles it.
					if (conn.getResponseCode() != 200)
					{
						Logger.d("请求url失败");
					}
					//拿到回响
					InputStream is = conn.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[1024];
					int len = -1;
					// Copies the reply in 1024-byte chunks until read returns -1 at end of stream.
					while ((len = is.read(buf)) != -1)
					{
						out.write(buf, 0, len);
					}
					String result = new String(out.toByteArray(), "UTF-8");
					Logger.d("result:" + result);
					out.close();
					is.close();
					String result_code = null;
					String user_name = null;
					XmlPullParser parser = Xml.newPullParser();
					try
					{
						// Parses the reply from its second character on. An empty reply makes
						// substring throw, and the outer catch handles that.
						parser.setInput(new ByteArrayInputStream(result.substring(1).getBytes("UTF-8")), "UTF-8");

						int eventType = parser.getEventType();
						// nextText moves the parser onto the matching end tag, so the next() at
						// the bottom of the loop carries on after the element. If a tag appears
						// more than once, its last value wins.
						while (eventType != XmlPullParser.END_DOCUMENT)
						{
							String nodeName = parser.getName();
							Logger.d("nodeName:" + nodeName);
							switch (eventType)
							{

								case XmlPullParser.START_TAG:
									if ("result_code".equals(nodeName))
									{
										result_code = parser.nextText();

									}
									if ("user_name".equals(nodeName))
									{
										user_name = parser.nextText();

									}
									break;
								default:
									break;
							}
							eventType = parser.next();
						}

					}
					catch (XmlPullParserException e)
					{
						e.printStackTrace();
						System.out.println(e);
					}
					catch (IOException e)
					{
						e.printStackTrace();
						System.out.println(e);
					}

					// Both parsed values are only logged, and they stay null when their tags are
					// missing or parsing fails.
					Logger.d("user_name = " + user_name);
					Logger.d("result_code = " + result_code);

				}catch (Exception e){
					System.out.println(e);
				}finally {
					if (conn != null)
						conn.disconnect();
				}
			}
		}).start();

	}


	/**
	 * Builds an agip document with a header (command_id, game_id, gateway_id) and a body whose
	 * single data element holds one text run of angle-bracket markers. The serializer escapes
	 * those markers as text rather than writing them as child elements. The method always returns
	 * null; its only output is the asynchronous post, and any serializer failure is rethrown
	 * unchecked.
	 */
	public String FirstWriteXml(String gameId, String uid, String token){
		XmlSerializer  mXml=Xml.newSerializer();
		StringWriter writer=new StringWriter();
		try {
			mXml.setOutput(writer);
			mXml.startDocument("UTF-8", true);
			// The newline and tab text nodes only lay out the output and carry no data.
			mXml.text("\n");
			mXml.startTag("", "agip");
			mXml.text("\n");
			mXml.startTag("", "header");
			mXml.text("\n");
			mXml.text("\t");
			mXml.startTag("", "command_id");
			mXml.text("10003802");
			mXml.endTag("", "command_id");
			mXml.text("\n");

			mXml.text("\t");
			mXml.startTag("", "game_id");
			mXml.text(gameId);       //GameId
			mXml.endTag("", "game_id");
			mXml.text("\n");

			mXml.text("\t");
			mXml.startTag("", "gateway_id");
			mXml.text("179999");
			mXml.endTag("", "gateway_id");
			mXml.text("\n");
			mXml.endTag("", "header");

			mXml.text("\n");
			mXml.startTag("", "body");
			mXml.text("\n");
			mXml.text("\t");
			mXml.startTag("", "data");
			// Only the gameId, uid and token vary between calls; every other marker value is
			// fixed.
			mXml.text("<GWID>179999<GameID>" + gameId + "<UN>" + uid + "<Token>" + token + "<UserIP4>3405803786<Port>63795<MAC>0000000000<ClientType>2<ADID>-1<UID>16382099<AdultState>1<PW>");
				
			mXml.endTag("", "data");
			mXml.text("\n");
			mXml.endTag("", "body");
			mXml.text("\n");
			mXml.endTag("", "agip");
			mXml.text("\n");
			mXml.endDocument();
			String result = writer.toString();
			// Returns before the request completes, because postErating only starts a thread.
			postErating(result);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return null;
	}

}
