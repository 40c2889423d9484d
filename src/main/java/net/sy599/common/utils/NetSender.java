/*
 * Posts one JSON payload to a URL on a background thread. The worker passes its result string back
 * through a Handler, which starts another worker while the result is "error".
 */
package net.sy599.common.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import org.json.JSONObject;

public class NetSender {
	
	private String _url;
	private JSONObject _json;
	private int _index=0;
	public void sendToRemote(String url,JSONObject json)
	{
		this._url=url;
		this._json=json;
		new Thread(runnable).start();
	}

	/**
	 * The no-argument Handler binds to the Looper of the thread that builds this instance, so the
	 * instance must be created on a thread that has one.
	 */
	Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			String data = msg.getData().getString("value");
			if( data.equals("error") && _index<2)
			{
				// 失败后立即重试，最多共尝试3次
				_index++;
				new Thread(runnable).start();
			}
			else
			{
				runnable=null;
			}

		}		
	};

	Runnable runnable= new Runnable() {
		@Override
		public void run() {
			String retMsg;
			NetTool nt=new NetTool();

			try {
				retMsg = nt.sendPostJsonRequest(_url, _json, "UTF-8");
			} catch (Exception e) {
				Log.d("sy599", e.toString());
				retMsg = "error";
			}


			Message msg = new Message();
			Bundle b = new Bundle();
			b.putString("value", retMsg);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	};

}
