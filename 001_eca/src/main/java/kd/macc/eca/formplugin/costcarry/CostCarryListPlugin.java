/*
 * Keeps the cost carry list's filter panel consistent and opens source bills. When the panel
 * initializes, it fills the organization, cost account and period combos, and caches the chosen
 * values in the page cache under "orgId", "costaccountId" and "period". When a search click
 * changes an upstream value, the combos that depend on it are rebuilt. Period choices come from
 * the cost account's current, next and previous periods. The "trackup" operation groups the
 * selected bills' source ids by source bill type and opens one list tab per type, while bills
 * opened from the list show read-only.
 */
package kd.macc.eca.formplugin.costcarry;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.login.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.ClickEventHelper;
import kd.macc.cad.common.helper.OrgHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.helper.StartCostHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;

public class CostCarryListPlugin extends AbstractListPlugin {

	/**
	 * Saved by the public filterContainerInit so that filterContainerSearchClick can later run the
	 * combo setup again with the same panel arguments.
	 */
	private FilterContainerInitArgs filterContainerInitArgs = null;
	/**
	 * The period list last built by resetPeriod. setPeriodValue checks the submitted period
	 * against these values.
	 */
	private List<ComboItem> periodComboItems = null;

	private final static String TRACKUP = "trackup";
	/**
	 * Set by initClickEvent when the org column's selected value differs from the cached "orgId".
	 * filterContainerSearchClick then drops the cost account and period filters.
	 */
	private boolean orgClick = false;

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { TRACKUP });
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// 设置默认排序
		e.setOrderBy("period,costcenter.name,billtype,srcbillno");
	}

	/**
	 * Used as the entity key when asking OrgHelper for the accounting orgs this list may use.
	 */
	protected String getBillEntityId() {
		IListView listView = (IListView) this.getView();
		return listView.getListModel().getDataEntityType().getName();
	}

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// Runs before the combos are reset, so it compares the column's current selection with the
		// orgId cached on the previous pass.
		this.initClickEvent(args);

		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return;
		}

		this.filterContainerInitArgs = args;

		List<ComboItem> acctOrgs = OrgHelper.getAccountOrg(this.getBillEntityId(),
				this.getView().getFormShowParameter().getAppId());

		// With no accounting orgs, only the cost account combo is emptied, and nothing is cached.
		if (CadEmptyUtils.isEmpty(acctOrgs)) {
			List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
			for (FilterColumn filterColumn : commonFilterColumns) {
				CommonFilterColumn column = (CommonFilterColumn) filterColumn;
				String fieldName = column.getFieldName();
				if ("costaccount.name".equals(fieldName)) {
					column.getComboItems().clear();
				}
			}
			return;
		}

		// A cached org wins. Otherwise the request's current org is used if checkOrgFunction
		// accepts it with code "10", else the first accounting org. Caching the choice keeps it on
		// later passes.
		String orgId = this.getPageCache().get("orgId");
		if (orgId == null || "".equals(orgId)) {
			Long currAcctOrg = RequestContext.get().getOrgId();
			boolean isAccounting = OrgUnitServiceHelper.checkOrgFunction(currAcctOrg, "10");
			if (isAccounting) {
				orgId = currAcctOrg + "";
			} else {
				ComboItem comboItem = acctOrgs.get(0);
				orgId = comboItem.getValue();
			}
			this.getPageCache().put("orgId", orgId);
		}
		// A blank orgId is passed as 0L.
		List<ComboItem> costaccountItems = StartCostHelper.getCostAccountItems(
				StringUtils.isEmpty(orgId) ? 0L : Long.parseLong(orgId), AppIdHelper.getCurAppNum(getView()));
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn column = (CommonFilterColumn) filterColumn;
			String fieldName = column.getFieldName();
			List<ComboItem> comboItems = column.getComboItems();
			switch (fieldName) {
			case "org.name":
				comboItems.clear();
				column.setComboItems(acctOrgs);
				column.setDefaultValue(orgId);
				break;
			case "costaccount.name":
				comboItems.clear();
				column.setComboItems(costaccountItems);
				// The first cost account becomes the default and is cached. The "period.name" case
				// reads that cache only if the cost account column comes before the period column;
				// otherwise it sees the previous value.
				if (!CollectionUtils.isEmpty(costaccountItems)) {
					column.setDefaultValue(costaccountItems.get(0).getValue());
					this.getPageCache().put("costaccountId", costaccountItems.get(0).getValue());
				}
				break;
			case "period.name":
				String costAccountId = this.getPageCache().get("costaccountId");
				this.resetPeriod(column, costAccountId);
				break;
			}
		}
	}

	/**
	 * Takes the first selected value of a column, or "" if none is selected. Org columns are
	 * skipped while no org is cached, and if several columns start with "org." the last one
	 * decides orgClick.
	 */
	private void initClickEvent(FilterContainerInitArgs args) {
		Iterator<FilterColumn> filterColumnIterator = args.getFilterContainerInitEvent().getCommonFilterColumns()
				.iterator();
		String org = getPageCache().get("orgId");
		while (filterColumnIterator.hasNext()) {
			FilterColumn filterColumn = filterColumnIterator.next();
			CommonFilterColumn commonFilterColumn = (CommonFilterColumn) filterColumn;
			String fieldName = commonFilterColumn.getFieldName();

			List<Object> selectValue = (List<Object>) ClickEventHelper.getSelectValue(commonFilterColumn.getClass(),
					commonFilterColumn);
			boolean selNotNull = (selectValue != null && selectValue.size() > 0);
			Object defaultValue = "";
			if (selNotNull) {
				defaultValue = selectValue.get(0);
			}

			if (fieldName.startsWith("org.")) {
				if (org == null || "".equals(org)) {
					continue;
				}
				// For example, a cached "100" and a selected "200" make orgClick true.
				if (!defaultValue.equals(org)) {
					orgClick = true;
				} else {
					orgClick = false;
				}
			}
		}
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// The cost account and period filters belonged to the previous org, so they are removed
		// from the search.
		if (orgClick) {
			ClickEventHelper.deleteCustomFilter(args, "costaccount.id");
			ClickEventHelper.deleteCustomFilter(args, "period.id");
		}

		Map<String, List<Map<String, List<Object>>>> filterValues = args.getSearchClickEvent().getFilterValues();

		// Each customfilter entry holds parallel "FieldName" and "Value" lists, and index j pairs
		// a field with its value.
		List<Map<String, List<Object>>> customfilter = filterValues.get("customfilter");
		if (null == customfilter || customfilter.isEmpty()) {
			return;
		}
		String orgId = "";
		Map<String, List<Object>> nowPeriodMap = Maps.newHashMapWithExpectedSize(16);

		for (int i = 0; i < customfilter.size(); i++) {
			Map<String, List<Object>> filter = customfilter.get(i);
			List<Object> listFieldName = filter.get("FieldName");
			List<Object> listValue = filter.get("Value");
			if (CadEmptyUtils.isEmpty(listValue)) {
				continue;
			}

			for (int j = 0; j < listFieldName.size(); j++) {

				String fieldName = (String) listFieldName.get(j);
				switch (fieldName) {
				// An org that is blank or not in the permitted list clears the cached org and its
				// filter. The cost account cache is then blanked, so the full setup rerun picks
				// the new org's first cost account and its periods.
				case "org.id":
					orgId = (String) listValue.get(j);
					List<Long> hasPermAccountOrgIds = OrgHelper.getHasPermAccountOrgIds(this.getBillEntityId(),
							AppIdHelper.getCurAppNum(this.getView()));
					if (CadEmptyUtils.isEmpty(orgId) || !hasPermAccountOrgIds.contains(Long.parseLong(orgId))) {
						// 无权限或为空的组织：清空缓存并移除组织过滤
						this.getPageCache().put("orgId", "");
						ClickEventHelper.deleteCustomFilter(args, "org.id");
					} else {
						this.getPageCache().put("orgId", orgId);
					}
					this.getPageCache().put("costaccountId", "");
					filterContainerInit(this.filterContainerInitArgs);
					break;
				// A cost account change rebuilds only the period column, using the newly cached
				// id.
				case "costaccount.id":
					String costaccountId = (String) listValue.get(j);
					this.getPageCache().put("costaccountId", costaccountId);
					filterContainerInit(this.filterContainerInitArgs, "period");
					break;
				// Keeps this filter map so setPeriodValue can rewrite its Value list after any
				// rebuild. As the last case, it needs no break.
				case "period.id":
					nowPeriodMap = filter;
					String val = (String) listValue.get(j);
					this.getPageCache().put("period", val);
				}
			}
		}
		// Runs after the loop, so the check uses periodComboItems rebuilt by the org or cost
		// account cases in this same click.
		setPeriodValue(nowPeriodMap);
	}

	/**
	 * Edits the submitted Value list in place. With no periods built, the value becomes "". With
	 * periods {A,B,C}, a submitted "X" becomes A and A is cached, while a submitted "B" is left
	 * unchanged.
	 */
	private void setPeriodValue(Map<String, List<Object>> nowPeriodMap) {
		if (CadEmptyUtils.isEmpty(nowPeriodMap)) {
			return;
		}
		if (CadEmptyUtils.isEmpty(this.periodComboItems)) {
			List<Object> value = nowPeriodMap.get("Value");
			if (CadEmptyUtils.isEmpty(value)) {
				return;
			}
			value.clear();
			value.add("");
			this.getPageCache().put("period", "");
		} else {
			List<Object> values = nowPeriodMap.get("Value");
			if (CadEmptyUtils.isEmpty(values)) {
				return;
			}
			Set<String> collect = this.periodComboItems.stream().map(ComboItem::getValue).collect(Collectors.toSet());
			// A blank selection is kept, and the cached period is cleared.
			if ("".equals(values.get(0))) {
				this.getView().getPageCache().put("period", "");
			} else if (!collect.contains(values.get(0))) {
				values.clear();
				values.add(this.periodComboItems.get(0).getValue());
				this.getView().getPageCache().put("period", this.periodComboItems.get(0).getValue());
			}
		}
	}

	/**
	 * Rebuilds only the period columns. When initName is given, a column must also contain it in
	 * its field name, so "period" limits this to the "period." columns. Lookup mode is skipped
	 * just as in the public overload.
	 */
	private void filterContainerInit(FilterContainerInitArgs args, String initName) {
		super.filterContainerInit(args);
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		if (listShowParameter.isLookUp()) {
			return;
		}

		String costAccountId = this.getPageCache().get("costaccountId");
		List<FilterColumn> commonFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
		for (FilterColumn filterColumn : commonFilterColumns) {
			CommonFilterColumn column = (CommonFilterColumn) filterColumn;
			String fieldName = column.getFieldName();
			if (kd.bos.util.StringUtils.isNotEmpty(initName) && !fieldName.contains(initName)) {
				continue;
			}
			if (!fieldName.startsWith("period.")) {
				continue;
			}
			this.resetPeriod(column, costAccountId);
		}
	}

	/**
	 * Every bill opened from this list opens in VIEW status.
	 */
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		e.getParameter().setStatus(OperationStatus.VIEW);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

		if (TRACKUP.equals(afterDoOperationEventArgs.getOperateKey())) {
			trackUp();
		}

	}

	/**
	 * Needs a cached org and at least one selected row. It reads billtype and srcbillid of the
	 * selected eca_costcarrybill rows and groups the source ids by bill type.
	 */
	private void trackUp() {
		String org = this.getPageCache().get("orgId");
		if (StringUtils.isEmpty(org)) {
			getView().showTipNotification(ResManager.loadKDString("请确认核算组织。", "CostCarryListPlugin_0", "macc-eca"));
			return;
		}
		BillList billList = (BillList)getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		if (CadEmptyUtils.isEmpty(selectedRows)){
			getView().showTipNotification(ResManager.loadKDString("请选择需要上查的数据。", "CostCarryListPlugin_1", "macc-eca"));
			return;
		}
		Object[] pkIds = selectedRows.getPrimaryKeyValues();
		QFilter[] filters = {new QFilter("id", "in", pkIds)};
		DynamicObjectCollection costCarrys = QueryServiceHelper.query("eca_costcarrybill"
				, "billtype,srcbillid", filters);
		Map<String, List<Long>> srcInfos = new HashMap<>(costCarrys.size());
		costCarrys.forEach(p->{
			String billType = p.getString("billtype");
			List<Long> values = srcInfos.get(billType);
			// The list for a bill type is created on first sight and put back after each add.
			if (values == null){
				values = new ArrayList<>(1);
			}
			values.add(p.getLong("srcbillid"));
			srcInfos.put(billType, values);
		});
		// Empty when none of the selected ids returns a row.
		if (srcInfos.size() == 0){
			getView().showTipNotification(ResManager.loadKDString("没有下查的成本结转单。", "CostCarryListPlugin_2", "macc-eca"));
			return;
		}
		// One tab per bill type. For example, two rows of type A and one of type B open two tabs,
		// and the A tab links both ids.
		for (Map.Entry<String, List<Long>> srcInfo:srcInfos.entrySet()){
			showBillByPkId(srcInfo.getKey(), srcInfo.getValue());
		}

	}
	/**
	 * Clears the column's combos, builds periods for the cost account (0 when blank), and stores
	 * them in periodComboItems. With no periods, the combo stays empty, the default becomes "",
	 * and the "period" cache is left unchanged. Otherwise the first, current period becomes the
	 * default and is cached.
	 */
	protected void resetPeriod(CommonFilterColumn commonFilterColumn, String costAccountId) {
		List<ComboItem> comboItems = commonFilterColumn.getComboItems();
		comboItems.clear();
		Long costAccount = 0L;
		if (kd.bos.util.StringUtils.isNotEmpty(costAccountId)) {
			costAccount = Long.parseLong(costAccountId);
		}

		this.periodComboItems = this.getPeriodComboItemsByCostAccount(costAccount);

		if (CollectionUtils.isEmpty(this.periodComboItems)) {
			commonFilterColumn.setDefaultValue("");
			return;
		}

		commonFilterColumn.setComboItems(this.periodComboItems);
		commonFilterColumn.setDefaultValue(this.periodComboItems.get(0).getValue());
		this.getPageCache().put("period", this.periodComboItems.get(0).getValue());
	}

	/**
	 * The order is current, next, previous, and the list stops at the first missing step. For
	 * example, with no next period the result holds only the current period, even if a previous
	 * one exists.
	 */
	protected List<ComboItem> getPeriodComboItemsByCostAccount(Long costAccountId) {
		List<ComboItem> resultComboItems = new ArrayList<ComboItem>();
		DynamicObject curPeriod = PeriodHelper.getCurrentPeriod(costAccountId);
		if (curPeriod == null) {
			return resultComboItems;
		} else {
			this.addComboItem(resultComboItems, null, curPeriod);
			DynamicObject nextPeriod = PeriodHelper.getNextPeriod(curPeriod.getPkValue());
			if (nextPeriod == null) {
				return resultComboItems;
			} else {
				this.addComboItem(resultComboItems, null, nextPeriod);
				DynamicObject previousPeriod = PeriodHelper.getPreviousPeriod(curPeriod.getPkValue());
				if (previousPeriod == null) {
					return resultComboItems;
				} else {
					this.addComboItem(resultComboItems, null, previousPeriod);
					return resultComboItems;
				}
			}
		}
	}

	/**
	 * A null caption means the period's name is shown. The value is the period id as a string.
	 */
	private void addComboItem(List<ComboItem> periodComboItems, String caption, DynamicObject period) {
		if (null == period) {
			return;
		}
		ComboItem item = new ComboItem();
		String periodId = period.getString("id");

		if (kd.bos.util.StringUtils.isEmpty(caption)) {
			item.setCaption(new LocaleString(period.getString("name")));
		} else {
			item.setCaption(new LocaleString(caption));
		}

		item.setValue(periodId);
		periodComboItems.add(item);
	}

	/**
	 * Opens the generic "bos_list" form for formId, linked to the given primary keys, in a new
	 * main tab. Only "aca_matalloc" gets a localized caption.
	 */
	private void showBillByPkId(String formId, List<Long> pkIds) {
		ListShowParameter param = new ListShowParameter();
		param.setFormId("bos_list");
		if ("aca_matalloc".equals(formId)){
			param.setCaption(ResManager.loadKDString("材料耗用归集", "CostCarryListPlugin_3", "macc-eca"));
		}
		param.setBillFormId(formId);
		param.setCustomParam("sqlQuery","true");
		param.setCustomParam("isShowTitle", "true");
		pkIds.forEach(t->param.addLinkQueryPkId(t));
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(param);
	}
}
