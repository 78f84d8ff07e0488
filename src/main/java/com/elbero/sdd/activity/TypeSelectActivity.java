/*
 * Lets the user pick engineer categories, engineer types or a service area from a list, and
 * returns the choice to the calling activity. The "from" extra picks the source: 0 fetches
 * categories from the server through a background RequestTask, whose reply goes to resultHandler
 * and then parseResult; 1 uses the ServiceItems arrays; any other value uses the AreaConfig
 * arrays. Each path rebuilds items and a SkillAdapter that shares the selectedIds list, which the
 * click listener and save then read.
 */
package com.elbero.sdd.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.avos.avoscloud.AVAnalytics;
import com.elbero.sdd.R;
import com.elbero.sdd.adapter.SkillAdapter;
import com.elbero.sdd.config.AreaConfig;
import com.elbero.sdd.config.ServiceItems;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.model.TypeItem;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.NetworkUtil;
import com.elbero.sdd.util.PrefsStore;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TypeSelectActivity extends MyActivity
{
	private ListView listView;
	private List<TypeItem> items;
	private SkillAdapter adapter;
	/**
	 * Holds the ids of ticked rows and is shared by reference with each SkillAdapter built here;
	 * it is seeded from the "list" extra.
	 */
	private List<Integer> selectedIds;
	/**
	 * 0 means remote categories, 1 local engineer types, anything else local service areas.
	 */
	int from = 0;
	private int selectedCount = 0;
	private Dialog loadingDialog;
	private TextView titleView;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.type_list);
		init();
	}


	private void init()
	{
		// Views must be bound before readFromIntent writes the title, and readFromIntent must
		// create selectedIds before the "list" extra is parsed into it.
		bindViews();
		readFromIntent();
		
		if((getIntent().hasExtra("list")))
		{
			String[] list = getIntent().getStringArrayExtra("list");
			for (int i = 0; i < list.length; i++)
			{
				Logger.logDebug("item", list[i]);
				try
				{
					// Entries are trimmed, so " 7" becomes 7; an entry that still fails to parse
					// is skipped and the rest are kept.
					selectedIds.add(Integer.parseInt(list[i].trim()));
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
				}
			}
		}

		if (from == 0)
		{
			requestData("GetEngineerCategory");
		}
		else if (from == 1)
		{
			loadLocalEngineerTypes();
		}
		else
		{
			loadLocalServiceAreas();
		}
	}

	private void loadLocalEngineerTypes()
	{
		items = new ArrayList<TypeItem>();
		// Codes and names are paired by index, so both arrays must share one order.
		for (int i = 0; i < ServiceItems.workItemCodes.length; i++)
		{
			TypeItem it = new TypeItem();
			it.setId(ServiceItems.workItemCodes[i]);
			it.setName(ServiceItems.workItemNames[i]);

			items.add(it);
		}
		Logger.logInfo("TypeSelectActivity", "selected == " + selectedIds);
		// Drops every 0 id from the preselection; i steps back after each removal so the element
		// shifted into slot i is checked too, e.g. [0, 0, 5] ends as [5].
		for (int i = 0; i < selectedIds.size(); i++)
		{
			if (selectedIds.get(i) == 0)
			{
				selectedIds.remove(i);
				i--;
			}
		}
		
		adapter = new SkillAdapter(this, items, selectedIds, from);
		listView.setAdapter(adapter);
	}

	private void loadLocalServiceAreas()
	{
		items = new ArrayList<TypeItem>();
		for (int i = 0; i < AreaConfig.areaCodes.length; i++)
		{
			TypeItem it = new TypeItem();
			it.setId(AreaConfig.areaCodes[i]);
			it.setName(AreaConfig.areaNames[i]);
			items.add(it);
		}
		adapter = new SkillAdapter(this, items, selectedIds, from);
		listView.setAdapter(adapter);
	}

	private void readFromIntent()
	{
		selectedIds = new ArrayList<Integer>();
		from = getIntent().getIntExtra("from", 0);
		if(from == 1)
		{//如果是点击选择工作类型进来
			titleView.setText("工程师类型选择");
		}
		else if(from == 2)
		{//如果是选择服务地区进来
			titleView.setText("服务地区选择");
			((ImageButton) findViewById(R.id.ib_save)).setVisibility(View.GONE);
		}
	}

	private void bindViews()
	{
		titleView = (TextView) findViewById(R.id.tv_title);
		listView = (ListView) findViewById(R.id.lv_type);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				Intent it = new Intent();
				it.putExtra("id", items.get(position).getId());//编号
				it.putExtra("name", items.get(position).getName());//名称
				// In area mode one tap returns that row's id and name at once with result code 2.
				if (from == 2)
				{//服务区域，单选
					setResult(2, it);
					finish();
				}
				else
				{//工作技能，多选
					// The selection map is keyed by row position, while selectedIds holds item
					// ids; both are updated together.
					if (adapter.getSelectionMap().get(position))
					{
						adapter.getSelectionMap().put(position, false);
						selectedCount--;
						adapter.notifyDataSetChanged();
						// The Integer cast makes this remove the matching id value, not the
						// element at that index.
						selectedIds.remove((Integer) (items.get(position).getId()));
					}
					else
					{
						// A new tick is refused once four ids are held: with [2, 5, 8, 9], a fifth
						// tap only shows the toast.
						if(selectedIds.size()<4){
							adapter.getSelectionMap().put(position, true);
							selectedCount--;
							adapter.notifyDataSetChanged();
							selectedIds.add(items.get(position).getId());
						}
						else{
							DialogUtil.showToast(TypeSelectActivity.this, "最多只能选择四项哦");
						}
					}

				}
			}
		});
	}

	/**
	 * 请求网络
	 * 
	 * @param method
	 */
	public void requestData(String method)
	{
		if (!NetworkUtil.isNetworkAvailable(this))
		{
			DialogUtil.showToast(this, "没有可用网络");
			return;
		}
		try
		{
			JSONObject json = new JSONObject();
			json.put("MemberID", PrefsStore.getInstance(this).getMemberId());
			json.put("Token", PrefsStore.getInstance(this).getToken());
			// The reply arrives through resultHandler on this thread, which cannot run it until
			// this method returns, so loadingDialog is already set by then.
			RequestTask networkTask = new RequestTask(resultHandler, json, method);
			new Thread(networkTask).start();
			loadingDialog = DialogUtil.createLoadingDialog(this, new String[0]);
			loadingDialog.show();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			DialogUtil.showToast(this, "请求数据过程中有异常");
		}
	}

	private Handler resultHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// msg.what 1 means a reply arrived and any other value means the request failed; the
			// dialog is dismissed in both cases.
			loadingDialog.dismiss();
			Bundle bundle = msg.getData();

			if (msg.what == 1)
			{
				try
				{
					JSONObject json = new JSONObject(bundle.getString("data"));
					// Any other result code is shown with its remark, and a malformed body is only
					// logged.
					if ("00000000".equals(json.getString("ResultNo")))
					{
						parseResult(json);						
					}
					else
					{
						DialogUtil.showMessage(TypeSelectActivity.this, json.getString("ResultNo"), json.getString("ResultRemark"));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				DialogUtil.showToast(TypeSelectActivity.this, "网络不太好哦，请检查~");
			}
		}

	};

	protected void parseResult(JSONObject json) throws JSONException
	{
		items = new ArrayList<TypeItem>();
		TypeItem it;
		if (from == 0)
		{//当获取技能类型的时候
			JSONArray data = json.getJSONArray("Data");
			for (int i = 0; i < data.length(); i++)
			{
				JSONObject item = (JSONObject) data.get(i);
				it = new TypeItem();
				it.setId(item.getInt("EngineerCategoryID"));
				it.setName(item.getString("EngineerCategoryName"));
				items.add(it);
			}
			PrefsStore.getInstance(this).setSkillType(json.toString());
		}
		else
		{//当获取工作类型的时候
			JSONArray data = json.getJSONArray("engineertype");
			for (int i = 0; i < data.length(); i++)
			{
				JSONObject item = (JSONObject) data.get(i);
				it = new TypeItem();
				it.setId(item.getInt("ID"));
				it.setName(item.getString("TypeName"));
				items.add(it);
			}
			PrefsStore.getInstance(this).setEngineerType(json.toString());
		}
		

		// An empty reply leaves the list's previous adapter in place.
		if (items.size() > 0)
		{
			adapter = new SkillAdapter(this, items, selectedIds, from);
			listView.setAdapter(adapter);
		}
	}

	/**
	 * 返回结果
	 * @param view
	 */
	public void save(View view)
	{
		Intent it = new Intent();
		//选择的结果
		Logger.logDebug("selected", selectedIds.toString());
		Logger.logDebug("selected", selectedIds.toString()
				.replace("[", "")
				.replace("]", "")
				.replaceAll("\\s", ""));
		// List.toString gives "[3, 7]"; stripping the brackets and whitespace leaves "3,7" for the
		// caller.
		it.putExtra("selected", selectedIds.toString()
				.replace("[", "")
				.replace("]", "")
				.replaceAll("\\s", ""));
		//选择的名称
		String names = "";
		// Names follow the order of selectedIds, not the list order, e.g. ids [7, 3] give the name
		// of 7, a comma, then the name of 3.
		for (int i = 0; i < selectedIds.size(); i++)
		{
			int id = selectedIds.get(i);
			for (int j = 0; j < items.size(); j++)
			{
				TypeItem item = items.get(j);
				if (items.get(j).getId() == id)
				{
					if (i == 0)
					{
						names = item.getName();
					}
					else
					{
						names = names + "," + item.getName();
					}

				}
			}
		}
		Logger.logDebug("selected", "names == "+names);
		it.putExtra("names", names);
		// Only modes 0 and 1 set a result code here.
		if (from == 0)
		{
			setResult(0, it);
		}
		else if (from == 1)
		{
			setResult(1, it);
		}
		finish();
	}

	/**
	 * 取消返回
	 * @param view
	 */
	public void cancel(View view)
	{
		finish();
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		AVAnalytics.onResume(this);
	}

}
