/*
 * Lets the user pick service subcategories grouped under a fixed list of top categories and
 * returns the picks to the caller. The top grid is built from ServiceItems codes and names, and
 * the flow layout below shows the subcategories of the top item at currentPosition, which arrive
 * from the GetEngineerCategory request. The previous picks come in through the "skillType" and
 * "engPath" extras and are kept in selectedTypes and selectedPaths, keyed by top-category id.
 * initData must run before requestCategories, because the response handler writes into maps and
 * adapters that initData creates. save flattens both sets into strings for the result intent.
 */
package com.elbero.sdd.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;

import com.avos.avoscloud.AVAnalytics;
import com.myview.flowlayout.TagFlowLayout;
import com.elbero.sdd.R;
import com.elbero.sdd.adapter.TypeFlowAdapter;
import com.elbero.sdd.adapter.TypeSelectAdapter;
import com.elbero.sdd.config.ServiceItems;
import com.elbero.sdd.common.DialogUtil;
import com.elbero.sdd.model.TypeItem;
import com.elbero.sdd.net.RequestTask;
import com.elbero.sdd.util.Logger;
import com.elbero.sdd.util.PrefsStore;
import com.elbero.sdd.views.NoScrollGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectTypeActivity extends MyActivity {

	private NoScrollGridView topGrid;
	private TagFlowLayout bottomFlow;
	private TypeSelectAdapter topAdapter;
	private TypeFlowAdapter bottomAdapter;
	/**
	 * Index into topItems of the top category whose subcategories are shown below. It starts at 0,
	 * so the first code in ServiceItems is shown when the screen opens.
	 */
	private int currentPosition = 0;
	private Dialog loadingDialog;
	
	private List<TypeItem> topItems;
	private List<TypeItem> currentSubItems;
	
	/**
	 * Ids of top categories with at least one subcategory picked. Its size is capped at 5 by the
	 * bottom select listener.
	 */
	private Set<Integer> selectedTypes;
	/**
	 * Positions in currentSubItems of the picked subcategories, rebuilt from currentSelected each
	 * time the shown list changes.
	 */
	private Set<Integer> selectedIndexes;
	/**
	 * Subcategory ids picked under the current top category, copied from selectedPaths by
	 * loadSubItems. The same set object is handed to bottomAdapter, so it is cleared and refilled
	 * rather than reassigned.
	 */
	private Set<Integer> currentSelected;
	/**
	 * All loaded subcategories, keyed by top-category id. It is empty until the category request
	 * returns.
	 */
	private Map<Integer, List<TypeItem>> subItemsMap;
	/**
	 * Picked subcategory ids per top-category id. For example, {3=[15, 22]} means subcategories 15
	 * and 22 are picked under category 3.
	 */
	private Map<Integer, Set<Integer>> selectedPaths;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_type);
		initViews();
	}
	
	private void initViews(){
		findViews();
		initData();
		requestCategories();
	}
	
	private void findViews(){
		topGrid=(NoScrollGridView) findViewById(R.id.gv_top);
		bottomFlow=(TagFlowLayout) findViewById(R.id.fl_bottom);
	}
	
	private void initData(){
		topItems=new ArrayList<TypeItem>();
		
		selectedTypes=new TreeSet<Integer>();
		
		subItemsMap=new TreeMap<Integer, List<TypeItem>>();
		selectedPaths=new TreeMap<Integer, Set<Integer>>();
		
		currentSubItems=new ArrayList<TypeItem>();
		currentSelected=new TreeSet<Integer>();
		// Each entry is parsed as a top-category id after trimming. An entry that is not a number
		// is logged and skipped.
		if(getIntent().hasExtra("skillType")){
			String[] skillTypeArray = getIntent().getStringArrayExtra("skillType");
			for (int i = 0; i < skillTypeArray.length; i++) {
				Logger.logDebug("skillType", skillTypeArray[i]);
				try {
					selectedTypes.add(Integer.parseInt(skillTypeArray[i].trim()));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
		Logger.logInfo("SelectTypeActivity", "topSelect: "+selectedTypes);
		if(getIntent().hasExtra("engPath")){
			String[] engPathArray = getIntent().getStringArrayExtra("engPath");
			for (int i = 0; i < engPathArray.length; i++) {
				Logger.logDebug("engPath",engPathArray[i]);
				// Entries take the form "top-sub", for example "3-15", which adds 15 to the set
				// under key 3. Entries without a dash are ignored.
				if(engPathArray[i].contains("-")){
					String[] path = engPathArray[i].split("-");
					Set<Integer> pathSet;
					if(selectedPaths
							.containsKey(Integer.parseInt(path[0])))
						pathSet=selectedPaths.get(Integer.parseInt(path[0]));
					else
						pathSet=new TreeSet<Integer>();
					pathSet.add(Integer.valueOf(path[1]));
					selectedPaths.put(
							Integer.parseInt(path[0]), pathSet);
				}
			}
		}
		Logger.logInfo("SelectTypeActivity", "bottomSelect: "+selectedPaths);
		// The top items are built only after selectedPaths is filled, so each label already
		// carries its count.
		buildTopItems();
		topAdapter=new TypeSelectAdapter(this, topItems);
		topGrid.setAdapter(topAdapter);
		topGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				currentPosition = pos;
				topAdapter.setSelectedPosition(pos);
				// Switching tabs reloads the shared sub-list and picked-id set, then maps those
				// ids to positions, before both adapters redraw.
				loadSubItems(currentPosition);
				refreshSelectIndex();
				topAdapter.notifyDataSetChanged();
				bottomAdapter.notifyDataChanged();
				Logger.logInfo("SelectTypeActivity", "BottomSelectMap: "+selectedPaths);
			}
		});
		
		// Fills currentSubItems and currentSelected before bottomAdapter wraps them. Both are
		// still empty here unless the previous picks already match a loaded list.
		loadSubItems(currentPosition);
		
		bottomAdapter = new TypeFlowAdapter(this, currentSubItems, currentSelected);
		bottomFlow.setAdapter(bottomAdapter);
		bottomFlow.setOnSelectListener(new TagFlowLayout.OnSelectListener() {
			@Override
			public void onSelected(Set<Integer> selectList) {
				Logger.logInfo("SelectTypeActivity", "bottomSelectNow: "+selectList+"size: "+ selectedTypes.size());
				// A sixth top category is refused. Picks under a category that is already counted
				// are allowed, since they do not raise the total.
				if (selectedTypes.size() == 5
						&& !selectedTypes.contains(topItems
								.get(currentPosition).getId())) {
					DialogUtil.showToast(SelectTypeActivity.this,
							"最多选择5个大类哟~");
					// Redraws the bottom flow from its stored data, so the rejected tap is not
					// kept as the current picks.
					bottomAdapter.notifyDataChanged();
				} else {
					updateBottomSelection(selectList);
					// Labels are rebuilt so that the count in brackets for the current top item
					// follows the new pick.
					buildTopItems();
					topAdapter.notifyDataSetChanged();
				}
			}
			
		});
	}

	/**
	 * Turns the flow layout's set of positions into subcategory ids and stores them under the
	 * current top category. An empty set drops the category from both selectedPaths and
	 * selectedTypes. For example, positions {0, 2} over sub ids [7, 9, 12] store {7, 12}.
	 */
	private void updateBottomSelection(Set<Integer> selectList) {
		Set<Integer> bottomSet;
		if(selectedPaths.containsKey(topItems.get(currentPosition).getId())){
			bottomSet=selectedPaths.get(topItems.get(currentPosition).getId());
		}else{
			bottomSet=new TreeSet<Integer>();
		}
		// An existing set is cleared in place, so the new picks replace the old ones instead of
		// adding to them.
		bottomSet.clear();
		if(selectList.size()==0){
			selectedPaths.remove(topItems.get(currentPosition).getId());
			selectedTypes.remove(topItems.get(currentPosition).getId());
		}else{
			for (int index : selectList) {
				bottomSet.add(currentSubItems.get(index).getId());
			}
			selectedTypes.add(topItems.get(currentPosition).getId());
			selectedPaths.put(topItems.get(currentPosition).getId(), bottomSet);
		}
		Logger.logDebug("SelectTypeActivity", "bottomMapSelect : "+selectedPaths);
	}
	
	/**
	 * Maps picked ids back to positions in the shown list. For example, sub ids [7, 9, 12] with
	 * currentSelected {9, 12} give indexes {1, 2}. Ids that are not in the current list are
	 * dropped.
	 */
	private void refreshSelectIndex(){
		if(selectedIndexes==null)
			selectedIndexes=new TreeSet<Integer>();
		selectedIndexes.clear();
		for (int i = 0; i < currentSubItems.size(); i++) {
			if(currentSelected.contains(currentSubItems.get(i).getId()))
				selectedIndexes.add(i);
		}
		Logger.logInfo("SelectTypeActivity", "selectIndex: "+ selectedIndexes);
		bottomAdapter.setSelectedList(selectedIndexes);
	}
	
	/**
	 * Copies the subcategories and picked ids for the top item at position into the lists shared
	 * with bottomAdapter. A category with nothing loaded or nothing picked leaves them empty.
	 */
	private void loadSubItems(int position){
		currentSubItems.clear();
		if(subItemsMap.get(topItems.get(position).getId())!=null)
			currentSubItems.addAll(subItemsMap.get(topItems.get(position).getId()));
		currentSelected.clear();
		if(selectedPaths.get(topItems.get(position).getId())!=null)
			currentSelected.addAll(selectedPaths.get(topItems.get(position).getId()));
	}
	
	/**
	 * Rebuilds one item per ServiceItems code, in code order, and labels each with its pick count.
	 * For example, a name "Repair" with two picks gives "Repair(2)". The list is cleared and
	 * refilled, not reassigned, so it stays the object that was given to topAdapter.
	 */
	private void buildTopItems(){
		topItems.clear();
		for (int i = 0; i < ServiceItems.workItemCodes.length; i++) {
			TypeItem item=new TypeItem();
			item.setId(ServiceItems.workItemCodes[i]);
			Set<Integer> bottomSet = selectedPaths.get(ServiceItems.workItemCodes[i]);
			if(bottomSet==null){
				item.setName(ServiceItems.workItemNames[i]+"(0)");
			}else
				item.setName(ServiceItems.workItemNames[i]+"("+bottomSet.size()+")");
			topItems.add(item);
		}
	}
	
	private Handler handler=new Handler(){
		public void handleMessage(Message msg) {
			// The loading dialog is dismissed for every reply, whether it succeeded or failed.
			loadingDialog.dismiss();
			Bundle data=msg.getData();
			// what == 1 marks a reply that arrived. Any other value is treated as a network
			// failure.
			if(msg.what==1){
				try {
					JSONObject result=new JSONObject(data.getString("data"));
					// "00000000" is the server's success code. Any other code is shown to the user
					// together with ResultRemark.
					if("00000000".equals(result.getString("ResultNo"))){
						parseCategories(result);
					}else
						DialogUtil.showMessage(SelectTypeActivity.this,
								result.getString("ResultNo"),
								result.getString("ResultRemark"));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else
				DialogUtil.showToast(SelectTypeActivity.this, "网络不太好哦，请检查~");
		}
	};
	
	private void requestCategories(){
		try {
			JSONObject params=new JSONObject();
			params.put("MemberID",
					PrefsStore.getInstance(this).getMemberId());
			params.put("Token",
					PrefsStore.getInstance(this).getToken());
			// The request runs on its own thread and posts its reply to handler, which runs on the
			// main thread.
			new Thread(new RequestTask(handler,params, "GetEngineerCategory")).start();
			loadingDialog=DialogUtil.createLoadingDialog(this);
			loadingDialog.show();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Each category in Data lists its top-category ids in GroupIds, separated by commas, and is
	 * appended to the list of every one of those ids. For example, "1,3" adds it under both 1 and
	 * 3. The shown lists are then refreshed, so categories loaded after the screen appears still
	 * display with their previous picks marked.
	 */
	private void parseCategories(JSONObject result)throws JSONException{
		JSONArray jsonArray=result.getJSONArray("Data");
		for (int i = 0; i < jsonArray.length(); i++) {
			JSONObject jsonObject=(JSONObject) jsonArray.get(i);
			String[] groupIds=jsonObject.getString("GroupIds").split(",");
			for (int j = 0; j < groupIds.length; j++) {
				TypeItem item=new TypeItem();
				List<TypeItem> subItemList;
				if(subItemsMap.containsKey(Integer.parseInt(groupIds[j])))
					subItemList=subItemsMap.get(Integer.parseInt(groupIds[j]));
				else{
					subItemList=new ArrayList<TypeItem>();
				}
				item.setId(jsonObject.getInt("EngineerCategoryID"));
				item.setName(jsonObject.getString("EngineerCategoryName"));
				subItemList.add(item);
				subItemsMap.put(Integer.parseInt(groupIds[j]), subItemList);
			}
		}
		loadSubItems(currentPosition);
		refreshSelectIndex();
		bottomAdapter.notifyDataChanged();
	}
	
	public void save(View view){
		// The TreeSet prints in ascending order, for example "[2, 5]", which is stripped to "2,5".
		String type=selectedTypes.toString().replace("[", "")
				.replace("]", "").replaceAll("\\s", "");
		Logger.logInfo("SelectTypeActivity", "type: "+type);
		String path="";
		String name="";
		// Builds path as comma-joined "top-sub" pairs in ascending key and id order, for example
		// "2-11,2-14,5-3". This is the same form that initData reads from "engPath".
		for(Map.Entry<Integer, Set<Integer>> item : selectedPaths.entrySet()){
			for (int pathItem : item.getValue()) {
				if("".equals(path))
					path=item.getKey() + "-" + pathItem;
				else
					path+=","+ item.getKey()+ "-" + pathItem;
				
				// A key whose categories have not loaded (yet) keeps its path but adds no name.
				List<TypeItem> subItemList = subItemsMap.get(item.getKey());
				if(subItemList == null)
					continue;
				for (TypeItem subItem : subItemList) {
					if(pathItem==subItem.getId()){
						if("".equals(name))
							name=subItem.getName()+"("+ServiceItems.workItemNames[item.getKey()-1]+")";
						else
							name+=","+subItem.getName()+"("+ServiceItems.workItemNames[item.getKey()-1]+")";
					}
				}
			}
		}
		Logger.logInfo("SelectTypeActivity", "path: "+path);
		Logger.logInfo("SelectTypeActivity", "name: "+ name);
		Intent intent = new Intent();
		// The result carries the ids ("SkillType"), the pairs ("EngineerPath") and the readable
		// labels ("name").
		intent.putExtra("SkillType", type);
		intent.putExtra("EngineerPath", path);
		intent.putExtra("name", name);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	/**
	 * Closes without setting any result extras.
	 */
	public void cancel(View view){
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}
}
