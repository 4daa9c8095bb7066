/*
 * Drives a report that compares the standard costs of two cost types, A and B. Before each lookup
 * opens, it narrows the choices by the create org of cost type A and by the fields chosen earlier.
 * When a field changes, it clears the fields that depend on it and switches between asking for a
 * query period or a query date. Before a query runs, verifyQuery checks the required fields and
 * that both currencies match, then buildParam packs the form into a CompStdCostCtRptParam. Visible
 * columns live in the comma-separated showkeycols field, which showColSet rewrites.
 */
package kd.macc.cad.report.queryplugin.compstdcostct;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateTimeEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.ILogService;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;
import kd.macc.cad.common.constants.CommonConstant;
import kd.macc.cad.common.enums.CostTypePtyEnum;
import kd.macc.cad.common.helper.AppIdHelper;
import kd.macc.cad.common.helper.CostTypeHelper;
import kd.macc.cad.common.helper.CostUpdateHelper;
import kd.macc.cad.common.helper.InFilterHelper;
import kd.macc.cad.common.helper.MatBaseDataFilterHelper;
import kd.macc.cad.common.helper.MaterialGroupHelper;
import kd.macc.cad.common.helper.PeriodHelper;
import kd.macc.cad.common.utils.CadEmptyUtils;
import kd.macc.cad.common.utils.WriteLogUtils;

/**
 *  多版本标准价格分析-报表
 */
public class CompStdCostCtRpt extends AbstractReportFormPlugin implements BeforeF7SelectListener {

	/**
	 * Used only by afterQuery to record each successful query.
	 */
	private ILogService logService = ServiceFactory.getService(ILogService.class);

	/**
	 * Registers this plugin as the click handler for both calc record text fields and as the
	 * before-lookup listener for every lookup field. This is what lets beforeF7Select act on each
	 * lookup by its property name.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[]{"calcrecord_a",
				"calcrecord_b"});
		BasedataEdit costType_A = (BasedataEdit) this.getControl("costtype_a");
		costType_A.addBeforeF7SelectListener(this);
		BasedataEdit costType_B = (BasedataEdit) this.getControl("costtype_b");
		costType_B.addBeforeF7SelectListener(this);
		BasedataEdit queryPeriod = (BasedataEdit) this.getControl("queryperiod");
		queryPeriod.addBeforeF7SelectListener(this);
		BasedataEdit productgrpstd = (BasedataEdit) this.getControl("productgrpstd");
		productgrpstd.addBeforeF7SelectListener(this);
		// The multi-select control is held through its BasedataEdit supertype, because only
		// addBeforeF7SelectListener is needed here.
		BasedataEdit product = (MulBasedataEdit) this.getControl("mulproductgroup");
		product.addBeforeF7SelectListener(this);
		MulBasedataEdit mulproduct = (MulBasedataEdit) this.getControl("mulproduct");
		mulproduct.addBeforeF7SelectListener(this);
		
		BasedataEdit materialgrpstd = (BasedataEdit) this.getControl("materialgrpstd");
		materialgrpstd.addBeforeF7SelectListener(this);
		BasedataEdit mulmaterial = (MulBasedataEdit) this.getControl("mulmaterialgroup");
		mulmaterial.addBeforeF7SelectListener(this);
		MulBasedataEdit mulproduct2 = (MulBasedataEdit) this.getControl("mulmaterial");
		mulproduct2.addBeforeF7SelectListener(this);
	}

	/**
	 * Adds QFilters or custom params to the lookup list before it opens. Cancelling the event
	 * stops the list from opening. Most cases require costtype_a, because its create org decides
	 * which standards, groups and materials are offered.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String actionId = evt.getProperty().getName();
		ListShowParameter listShowParameter = (ListShowParameter) evt.getFormShowParameter();
		ListFilterParameter filterParameter = listShowParameter.getListFilterParameter();
		switch (actionId) {
			case "costtype_a":
			case "costtype_b":
				// Starts from the app-scoped cost type filter and excludes the ACA cost type id.
				// It adds the control filter only when the helper returns one. setFilter sets this
				// as the list's main filter, unlike the other cases, which append to getQFilters.
				QFilter filter = CostTypeHelper.getCostTypeByAppNum(this.getView());
				filter.and("id", "!=", CommonConstant.ACA_COST_TYPE_ID);
				QFilter baseDataFilter = CostTypeHelper.getCtrlBaseDataFilter();
				if (baseDataFilter != null) {
					filter.and(baseDataFilter);
				}
				filterParameter.setFilter(filter);
				break;
			// The period lookup is cancelled without a tip when cost type A is empty. Otherwise it
			// offers only non-adjusting periods that CostUpdateHelper allows for A's id.
			case "queryperiod":
				DynamicObject dyCostType = (DynamicObject) this.getModel()
						.getValue("costtype_a");
				if (dyCostType == null) {
					evt.setCancel(true);
					return;
				}
				filterParameter.getQFilters()
						.add(new QFilter("isadjustperiod", "=", Boolean.FALSE));
				filterParameter.getQFilters().add(CostUpdateHelper
						.getRptPeriodQFilter(dyCostType.getLong("id")));
				break;
			case "productgrpstd":
				DynamicObject costtype = (DynamicObject) this.getModel().getDataEntity()
						.get("costtype_a");
				if (costtype == null) {
					getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。",
							"CompStdCostCtRpt_0", "macc-cad-report", new Object[0]));
					evt.setCancel(true);
					return;
				}
				// The org list holds exactly one id, the create org of cost type A. The service
				// returns the ids of the classification standards usable by that org for the
				// material entity, and these become an in-filter.
				List<Long> createOrgIds = new ArrayList(1);
				createOrgIds.add(Long.valueOf(costtype.getLong("createorg.id")));
				Set<Long> standardIds = (Set) DispatchServiceHelper.invokeBizService("bd", "bd",
						"IMasterDataStandardService", "getGroupStandardByOrgs",
						new Object[]{"bd_material", createOrgIds, Boolean.valueOf(true)});
				QFilter standardFilter = new QFilter("id", "in", standardIds);
				List<QFilter> filters = filterParameter.getQFilters();
				filters.add(standardFilter);

				break;
			case "mulproductgroup":
				// Product groups require the product classification standard first, then cost type
				// A. The group filter comes back from the service as a ready QFilter built for
				// that org and standard.
				DynamicObject materialgrpstdObj = (DynamicObject) this.getModel().getValue("productgrpstd");
				if (materialgrpstdObj == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。",
							"CompStdCostCtRpt_1", "macc-cad-report", new Object[0]));
					evt.setCancel(true);
					return;
				}

				costtype = (DynamicObject) this.getModel().getDataEntity().get("costtype_a");
				if (costtype == null) {
					getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。",
							"CompStdCostCtRpt_0", "macc-cad-report", new Object[0]));
					evt.setCancel(true);
					return;
				}
				createOrgIds = new ArrayList(1);
				createOrgIds.add(Long.valueOf(costtype.getLong("createorg.id")));
				QFilter serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService(
						"bd",
						"bd",
						"IMasterDataStandardService",
						"getGroupByOrgs",
						new Object[] {"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), Boolean.valueOf(false)});

				listShowParameter = (ListShowParameter)evt.getFormShowParameter();
				List<QFilter> listFilters = listShowParameter.getListFilterParameter().getQFilters();
				listFilters.add(serviceResponse);
				// The same org list and standard id are also passed as useOrgs and groupStandard
				// custom params, so the opened list sees the same scope as the filter.
				Map<String, Object> customParams = new HashMap(2);
				customParams.put("useOrgs", createOrgIds);
				listShowParameter.setCustomParams(customParams);
				listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
				listShowParameter.setF7ClickByFilter(false);
				break;
			case "mulproduct":

				// Products are limited to the material base data of A's create org. The group
				// filter below is added only under the rule described in the existing comment.
				costtype = (DynamicObject) this.getModel().getDataEntity().get("costtype_a");
				if (costtype == null) {
					getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。",
							"CompStdCostCtRpt_0", "macc-cad-report", new Object[0]));
					evt.setCancel(true);
					return;
				}
				List<QFilter> filtersqfilters = filterParameter.getQFilters();
				Set<Long> orgSet = new HashSet<>(16);
				orgSet.add(costtype.getLong("createorg.id"));
				filtersqfilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList(orgSet)));
				DynamicObjectCollection mulmaterialGroup = (DynamicObjectCollection) this.getModel().getValue("mulproductgroup");
				DynamicObject materialGroupStandard = (DynamicObject) this.getModel().getValue("productgrpstd");
				// No classification filter is added only when no group is picked and the standard
				// is empty or the one afterBindData loads as the default (same id). Otherwise the material
				// ids of the picked groups, or of the whole chosen standard, limit the list.
				if(!CollectionUtils.isEmpty(mulmaterialGroup) || (materialGroupStandard != null && materialGroupStandard.getLong("id") != 730148448254487552L)) {
					// The material ids found under the picked groups, or under the whole standard
					// when no group is picked, are turned into an id in-filter, with 20000 passed
					// as the batch size.
					QFilter classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id", new ArrayList<>(MaterialGroupHelper.
							getClassifiedMaterialId(mulmaterialGroup, false, materialGroupStandard)),
							"in", 20000);
					filtersqfilters.add(classifiedMaterialIdFilter);
				}

				break;
			// Applies the same standard lookup rule as the product standard, so both
			// classification standards are scoped to A's create org.
			case "materialgrpstd":
				costtype = (DynamicObject) this.getModel().getDataEntity()
						.get("costtype_a");
				if (costtype == null) {
					getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。",
							"CompStdCostCtRpt_0", "macc-cad-report", new Object[0]));
					evt.setCancel(true);
					return;
				}
				createOrgIds = new ArrayList(1);
				createOrgIds.add(Long.valueOf(costtype.getLong("createorg.id")));
				standardIds = (Set) DispatchServiceHelper.invokeBizService("bd", "bd",
						"IMasterDataStandardService", "getGroupStandardByOrgs",
						new Object[]{"bd_material", createOrgIds, Boolean.valueOf(true)});
				standardFilter = new QFilter("id", "in", standardIds);
				filters = filterParameter.getQFilters();
				filters.add(standardFilter);
				break;
			// Mirrors the product group case but reads materialgrpstd, so material groups depend
			// on the material classification standard.
			case "mulmaterialgroup":
				materialgrpstdObj = (DynamicObject) this.getModel().getValue("materialgrpstd");
				if (materialgrpstdObj == null) {
					getView().showTipNotification(ResManager.loadKDString("请选择物料分类标准。",
							"CompStdCostCtRpt_1", "macc-cad-report", new Object[0]));
					evt.setCancel(true);
					return;
				}

				costtype = (DynamicObject) this.getModel().getDataEntity().get("costtype_a");
				if (costtype == null) {
					getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。",
							"CompStdCostCtRpt_0", "macc-cad-report", new Object[0]));
					evt.setCancel(true);
					return;
				}
				createOrgIds = new ArrayList(1);
				createOrgIds.add(Long.valueOf(costtype.getLong("createorg.id")));
				serviceResponse = (QFilter) DispatchServiceHelper.invokeBizService(
						"bd",
						"bd",
						"IMasterDataStandardService",
						"getGroupByOrgs",
						new Object[] {"bd_material", createOrgIds, materialgrpstdObj.getPkValue(), Boolean.valueOf(false)});

				listShowParameter = (ListShowParameter)evt.getFormShowParameter();
				listFilters = listShowParameter.getListFilterParameter().getQFilters();
				listFilters.add(serviceResponse);
				customParams = new HashMap(2);
				customParams.put("useOrgs", createOrgIds);
				listShowParameter.setCustomParams(customParams);
				listShowParameter.setCustomParam("groupStandard", materialgrpstdObj.getPkValue());
				listShowParameter.setF7ClickByFilter(false);

				break;
			case "mulmaterial":

				// Mirrors the product case using the material-side fields mulmaterialgroup and
				// materialgrpstd.
				costtype = (DynamicObject) this.getModel().getDataEntity().get("costtype_a");
				if (costtype == null) {
					getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。",
							"CompStdCostCtRpt_0", "macc-cad-report", new Object[0]));
					evt.setCancel(true);
					return;
				}
				filtersqfilters = filterParameter.getQFilters();
				orgSet = new HashSet<>(16);
				orgSet.add(costtype.getLong("createorg.id"));
				filtersqfilters.add(MatBaseDataFilterHelper.getBaseFilter(new ArrayList(orgSet)));
				mulmaterialGroup = (DynamicObjectCollection) this.getModel().getValue("mulmaterialgroup");
				materialGroupStandard = (DynamicObject) this.getModel().getValue("materialgrpstd");
				// Uses the same condition as the product case: no filter only when no group is
				// picked and the standard is empty or the default id.
				if(!CollectionUtils.isEmpty(mulmaterialGroup) || (materialGroupStandard != null && materialGroupStandard.getLong("id") != 730148448254487552L)) {
					QFilter classifiedMaterialIdFilter = InFilterHelper.getQFilterByBachSize("id", new ArrayList<>(MaterialGroupHelper.
							getClassifiedMaterialId(mulmaterialGroup, false, materialGroupStandard)),
							"in", 20000);
					filtersqfilters.add(classifiedMaterialIdFilter);
				}

				break;
			default:
				break;
		}
	}

	/**
	 * Only TextEdit sources whose key matches one of the two calc record fields, ignoring case,
	 * open the picker.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object source = evt.getSource();
		if ((source instanceof TextEdit)) {
			TextEdit textEdit = (TextEdit) source;
			String key = textEdit.getKey();
			if (("calcrecord_a".equalsIgnoreCase(key))
					|| ("calcrecord_b".equalsIgnoreCase(key))) {
				showSelectPage(key);
			}
		}
	}

	/**
	 * Chooses the cost type that belongs to the clicked field: A for calcrecord_a and B for
	 * calcrecord_b. It shows a tip and stops if that cost type is empty. The field key becomes the
	 * callback action id, so closedCallBack writes the picked result back into the same field.
	 */
	private void showSelectPage(String actionId) {
		// Stays 0 only when the action id matches neither key, and click never passes such a key.
		Long costTypeId = Long.valueOf(0L);
		if ("calcrecord_a".equalsIgnoreCase(actionId)) {
			DynamicObject costtype = (DynamicObject) this.getModel().getDataEntity().get("costtype_a");
			if (costtype == null) {
				getView().showTipNotification(ResManager.loadKDString("请填写“成本类型”。",
						"CompStdCostCtRpt_0", "macc-cad-report", new Object[0]));
				return;
			}
			costTypeId = Long.valueOf(costtype.getLong("id"));
		}
		if ("calcrecord_b".equalsIgnoreCase(actionId)) {
			DynamicObject costtype = (DynamicObject) this.getModel().getDataEntity().get("costtype_b");
			if (costtype == null) {
				getView().showTipNotification(ResManager.loadKDString("请选择比较成本类型。",
						"CompStdCostCtRpt_2", "macc-cad-report", new Object[0]));
				return;
			}
			costTypeId = Long.valueOf(costtype.getLong("id"));
		}
		// An empty list is sent as materialIds, so no material ids are given to the picker from
		// here.
		List<Long> mulmaterial = Lists.newArrayList();

		FormShowParameter fsp = new FormShowParameter();
		fsp.setFormId("cad_stdcalcrecord_text");
		fsp.getOpenStyle().setShowType(ShowType.Modal);
		fsp.setCustomParam("costTypeId", costTypeId);
		fsp.setCustomParam("materialIds", mulmaterial);
		fsp.setCloseCallBack(new CloseCallBack(this, actionId));
		fsp.setCaption(ResManager.loadKDString("卷算档案",
				"CompStdCostCtRpt_3", "macc-cad-report", new Object[0]));
		getView().showForm(fsp);
	}

	/**
	 * A Map result is written only when its operateType is btnok. Its content has newlines turned
	 * into commas, so "R1\nR2" becomes "R1,R2". A String result is written unchanged. Any other
	 * return, such as null, leaves the field as it was.
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		Object returnDataObj = closedCallBackEvent.getReturnData();
		if ((returnDataObj instanceof Map)) {
			Map<String, Object> returnData = (Map)returnDataObj;
			String value = String.valueOf(returnData.get("content"));
			String operateType = String.valueOf(returnData.get("operateType"));
			if ("btnok".equals(operateType)) {
				value = value.replaceAll("\n", ",");
				this.getModel().setValue(actionId, value);
			}
		} else if ((returnDataObj instanceof String)) {
			String value = (String)returnDataObj;
			this.getModel().setValue(actionId, value);
		}
	}

	@Override
	public void beforeQuery(ReportQueryParam queryParam) {
		super.beforeQuery(queryParam);
	}

	/**
	 * 构建查询参数
	 */
	private CompStdCostCtRptParam buildParam(DynamicObject dataEntity) {
		// Preconditions: costtype_a and costtype_b are both non-null, because getLong is called on
		// them directly. verifyQuery checks both before calling this method.
		CompStdCostCtRptParam param = new CompStdCostCtRptParam();
		param.setCalcRecordNameA(dataEntity.getString("calcrecord_a"));
		param.setCalcRecordNameB(dataEntity.getString("calcrecord_b"));
		DynamicObject costTypeIdA = dataEntity.getDynamicObject("costtype_a");

		DynamicObject costTypeIdB = dataEntity.getDynamicObject("costtype_b");

		param.setCostTypeIdA(costTypeIdA.getLong("id"));
		param.setCostTypeIdB(costTypeIdB.getLong("id"));
		param.setSimA(costTypeIdA.getString("type"));
		param.setSimB(costTypeIdB.getString("type"));

		//币别、精度（金额精度、单价精度）--以a为准

		DynamicObject costTypeA = CostTypeHelper.getCostType(costTypeIdA
				.getLong("id"), "currency,currency.amtprecision,currency.priceprecision");

		param.setCurrencyId(costTypeA.getLong("currency.id"));
		param.setAmtPrecision(costTypeA.getInt("currency.amtprecision"));
		param.setPricePrecision(costTypeA.getInt("currency.priceprecision"));

		//产品分类
		DynamicObject productGrpStd = dataEntity.getDynamicObject("productgrpstd");
		if (productGrpStd != null){
			param.setProductGrpStdId(productGrpStd.getLong("id"));
		}
		DynamicObjectCollection mulProductGroup = dataEntity.getDynamicObjectCollection("mulproductgroup");
		// A non-null but empty group collection still sets an empty id set. The product and
		// material item filters below use CadEmptyUtils instead, so an empty selection leaves
		// those id sets unset.
		if (mulProductGroup != null){
			//产品分类Id
			Set<Long> collect = mulProductGroup.stream().map(costObject ->
					costObject.getDynamicObject("fbasedataid")
							.getLong("id")).collect(Collectors.toSet());
			param.setProductGroupIds(collect);
		}

		// 产品过滤
		DynamicObjectCollection mulProduct = dataEntity.getDynamicObjectCollection("mulproduct");
		if (!CadEmptyUtils.isEmpty(mulProduct)) {
			Set<Long> collect = mulProduct.stream().map(costObject ->
					costObject.getDynamicObject("fbasedataid")
							.getLong("id")).collect(Collectors.toSet());
			param.setProductIds(collect);
		}

		//材料分类
		DynamicObject materialGrpstd = (DynamicObject) this.getModel().getValue("materialgrpstd");
		if (materialGrpstd != null){
			param.setMaterialGrpStdId(materialGrpstd.getLong("id"));
		}

		DynamicObjectCollection mulMaterialGroup = dataEntity.getDynamicObjectCollection("mulmaterialgroup");
		if (mulMaterialGroup != null){
			// The raw material group rows are passed along together with the id set extracted from
			// their fbasedataid references.
			param.setMulmaterialGrp(mulMaterialGroup);
			//材料分类Id
			Set<Long> collect = mulMaterialGroup.stream().map(costObject ->
					costObject.getDynamicObject("fbasedataid")
							.getLong("id")).collect(Collectors.toSet());
			param.setMaterialGroupIds(collect);
		}

		// 材料过滤
		DynamicObjectCollection mulMaterial = dataEntity.getDynamicObjectCollection("mulmaterial");
		if (!CadEmptyUtils.isEmpty(mulMaterial)){
			param.setMulmaterial(mulMaterial);
			Set<Long> collect = mulMaterial.stream().map(costObject ->
					costObject.getDynamicObject("fbasedataid")
							.getLong("id")).collect(Collectors.toSet());
			param.setMaterialIds(collect);
		}

		// 期间
		DynamicObject period = dataEntity.getDynamicObject("queryperiod");
		// periodId and queryPeriodId both receive the id of the same queryperiod value.
		if (period != null){
			param.setPeriodId(period.getLong("id"));

		}
		// 查询期间、查询日期
		DynamicObject queryperiod = dataEntity.getDynamicObject("queryperiod");
		if (queryperiod != null) {
			long perodId = queryperiod.getLong("id");
			param.setQueryPeriodId(perodId);

			Date[] periodtime = PeriodHelper.getPeriodStartAndEndTime(perodId);
			// The period's start and end must come back as exactly two dates. Otherwise a
			// KDBizException aborts the query with a message asking the user to maintain the
			// dates.
			if (periodtime == null || periodtime.length != 2) {
				throw new KDBizException(ResManager.loadKDString("该期间未维护“开始日期”和“结束日期”，请检查。",
						"CompStdCostCtRpt_5", "macc-cad-report", new Object[0]));
			}
			param.setQueryPeriodBeginDate(periodtime[0]);
			param.setQueryPeriodEndDate(periodtime[1]);
		}
		Date queryDate = dataEntity.getDate("querydate");
		// Setting a query date also sets updateByPeriod to false. When no date is set, the param
		// keeps its own default for that flag.
		if (queryDate != null) {
			param.setQueryDate(queryDate);
			param.setUpdateByPeriod(Boolean.FALSE);
		}

		//只显示合计
		boolean onlyShowSum = dataEntity.getBoolean("onlyshowsum");
		param.setOnlyShowSum(onlyShowSum);
		//只显示组计
		boolean onlyShowGroup = dataEntity.getBoolean("onlyshowgroup");
		param.setOnlyShowGroup(onlyShowGroup);
		//显示子件明细
		boolean isSubMaterial = dataEntity.getBoolean("issubmaterial");
		param.setShowSubMaterial(isSubMaterial);
		//显示工序信息
		boolean showProcessInfo = dataEntity.getBoolean("showprocessinfo");
		param.setShowProcessInfo(showProcessInfo);

		// 应用编码
		param.setAppNum(getView().getFormShowParameter().getAppId());
		return param;
	}

	@Override
	public boolean verifyQuery(ReportQueryParam queryParam) {
		DynamicObject costType_a = (DynamicObject) this.getModel().getDataEntity().get("costtype_a");
		if (costType_a == null) {
			getView().showTipNotification(ResManager.loadKDString("查询失败，“成本类型”不能为空。",
					"CompStdCostCtRpt_6", "macc-cad-report", new Object[0]));
			return false;
		}

		DynamicObject costType_b = (DynamicObject) this.getModel().getDataEntity().get("costtype_b");
		if (costType_b == null) {
			getView().showTipNotification(ResManager.loadKDString("查询失败，“比较成本类型”不能为空。",
					"CompStdCostCtRpt_7", "macc-cad-report", new Object[0]));
			return false;
		}

		DynamicObject productGrpStd = (DynamicObject) this.getModel().getDataEntity().get("productgrpstd");
		if (productGrpStd == null) {
			getView().showTipNotification(ResManager.loadKDString("请输入物料分类标准-产品。",
					"CompStdCostCtRpt_8", "macc-cad-report", new Object[0]));
			return false;
		}

		DynamicObject materialGrpStd = (DynamicObject) this.getModel().getDataEntity().get("materialgrpstd");
		if (materialGrpStd == null) {
			getView().showTipNotification(ResManager.loadKDString("请输入物料分类标准。",
					"CompStdCostCtRpt_9", "macc-cad-report", new Object[0]));
			return false;
		}

		if (costType_b.getLong("currency.id") != costType_a.getLong("currency.id")) {
			getView().showTipNotification(ResManager.loadKDString("成本类型币种不一致，不能查询。",
					"CompStdCostCtRpt_10", "macc-cad-report", new Object[0]));
			return false;
		}
		// The period is required only when both cost types are of the calculating type. If either
		// is not, the query date is required instead.
		if ((CostTypePtyEnum.CALCULATING.getValue().equals(costType_a.getString("type")))
				&& (CostTypePtyEnum.CALCULATING.getValue().equals(costType_b.getString("type")))) {
			if (this.getModel().getValue("queryperiod") == null) {
				getView().showTipNotification(ResManager.loadKDString("请填写“查询期间”。",
						"CompStdCostCtRpt_11", "macc-cad-report", new Object[0]));
				return false;
			}
		} else if (this.getModel().getValue("querydate") == null) {
			getView().showTipNotification(ResManager.loadKDString("请填写“查询日期”。",
					"CompStdCostCtRpt_12", "macc-cad-report", new Object[0]));
			return false;
		}

		// 增加查询参数
		CompStdCostCtRptParam param = buildParam(this.getModel().getDataEntity());
		getQueryParam().getCustomParam().put(CompStdCostCtRptParam.class.getName(), param);
		return super.verifyQuery(queryParam);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		dealQueryPeriod();

		DynamicObject grpStd = BusinessDataServiceHelper.loadSingleFromCache(730148448254487552L,
				"bd_materialgroupstandard");
		Object productgrpstd = getModel().getValue("productgrpstd");
		if (productgrpstd == null) {
			getModel().setValue("productgrpstd", grpStd);
			this.getView().updateView("productgrpstd");
		}
		Object materialgrpstd = getModel().getValue("materialgrpstd");
		if (materialgrpstd == null) {
			getModel().setValue("materialgrpstd", grpStd);
			this.getView().updateView("materialgrpstd");
		}
		//传递过来的卷算档案
		FormShowParameter fsp =getView().getFormShowParameter();
		// A calcrecord custom param from the opener prefills calcrecord_a.
		if (fsp.getCustomParam("calcrecord") != null){
			String calcRecord = (String)fsp.getCustomParam("calcrecord");
			getModel().setValue("calcrecord_a", calcRecord);
		}
		//显示项字段集
		String selectKeyVal = (String)getModel().getDataEntity().get("showkeycols");
		// Applies the stored column set once so that the initial columns follow the same rules as
		// later edits.
		showColSet(selectKeyVal);
	}


	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		ChangeData changeData = e.getChangeSet()[0];
		Object newValue = changeData.getNewValue();

		String propertyName = e.getProperty().getName();
		switch (propertyName) {
			// A new cost type can change both the date or period visibility and which calc records
			// apply, so its calc record is cleared.
			case "costtype_a":
				dealQueryPeriod();
				getModel().setValue("calcrecord_a", null);
				break;
			case "costtype_b":
				dealQueryPeriod();
				getModel().setValue("calcrecord_b", null);
				break;
			case "productgrpstd":
				getModel().setValue("mulproductgroup", null);
				getModel().setValue("mulproduct", null);
				break;
			case "mulproductgroup":
				getModel().setValue("mulproduct", null);
				break;
			case "materialgrpstd":
				getModel().setValue("mulmaterialgroup", null);
				getModel().setValue("mulmaterial", null);
				break;
			case "mulmaterialgroup":
				getModel().setValue("mulmaterial",null);
				break;
			// Turning on onlyshowsum clears the group, sub-material and process flags. Columns are
			// then recomputed inside beginInit/endInit so that the showkeycols write does not run
			// the showkeycols case, which would switch onlyshowsum back off.
			case "onlyshowsum":
				Boolean showSum = (Boolean)getModel().getValue("onlyshowsum");
				if(showSum){
					getModel().setValue("onlyshowgroup",false);
					getModel().setValue("issubmaterial",false);
					getModel().setValue("showprocessinfo",false);
				}
				getModel().beginInit();
				String showkeycols = (String)getModel().getDataEntity().get("showkeycols");
				showColSet(showkeycols);
				getModel().endInit();
				break;
			// The display flags exclude each other in part. onlyshowgroup clears onlyshowsum and
			// issubmaterial, but it leaves showprocessinfo alone.
			case "onlyshowgroup":
				Boolean showgroup = (Boolean)getModel().getValue("onlyshowgroup");
				if(showgroup){
					getModel().setValue("onlyshowsum",false);
					getModel().setValue("issubmaterial",false);
				}
				break;
			case "issubmaterial":
				Boolean isdetail = (Boolean)getModel().getValue("issubmaterial");
				if(isdetail){
					getModel().setValue("onlyshowsum",false);
					getModel().setValue("onlyshowgroup",false);
				}
				break;
			// showprocessinfo clears onlyshowsum and onlyshowgroup, but it leaves issubmaterial
			// alone.
			case "showprocessinfo":
				Boolean showProcessInfo = (Boolean)getModel().getValue("showprocessinfo");
				if(showProcessInfo){
					getModel().setValue("onlyshowsum",false);
					getModel().setValue("onlyshowgroup",false);
				}
				break;
			// A manual column edit forces onlyshowsum off, then reapplies the column rules to the
			// new value. It runs inside an init block so that the rewritten showkeycols does not
			// trigger this case again.
			case "showkeycols":
				getModel().beginInit();
				getModel().setValue("onlyshowsum",false);
				this.getView().updateView("onlyshowsum");
				showColSet(newValue);
				getModel().endInit();
				break;
			default:
				break;

		}
	}

	@Override
	public void afterQuery(ReportQueryParam queryParam) {
		super.afterQuery(queryParam);
		//记录查询日志
		 String opType = ResManager.loadKDString("查询", "CompStdCostCtRpt_13", "macc-cad-report", new Object[0]);
		 String checkType = ResManager.loadKDString("查询成功", "CompStdCostCtRpt_14", "macc-cad-report", new Object[0]);
		 WriteLogUtils.writeLog(logService, RequestContext.get(), opType, checkType,
				 "cad_finalstdanalysisrpt", AppIdHelper.getCurAppNum(this.getView()));
	}

	@Override
	public void processRowData(String gridPK, DynamicObjectCollection rowData, ReportQueryParam queryParam) {
		super.processRowData(gridPK, rowData, queryParam);
	}

	/**
	 * Splits a comma list into a mutable set and drops empty tokens. For example, ",a,b" splits to
	 * "", "a", "b" and returns {a, b}. A null or empty input returns an empty set.
	 */
	private Set<String> getSelectKeyHashSet(String selectKey){
		Set<String> selectSet = null;
		if (!StringUtils.isEmpty(selectKey)) {
			selectSet = new HashSet<>(Arrays.asList(selectKey.split(",")));
			selectSet.remove("");
		} else {
			selectSet = new HashSet<>(10);
		}
		return selectSet;
	}

	/**
	 * 根据字段集设置是否显示
	 */
	private void showColSet(Object newValue){
		// Always adds the eight basic group, product and element columns. With onlyshowsum on, the
		// columns are exactly those eight. Otherwise the ten process columns act as one unit:
		// picking 1 adds all 10, leaving out 1 (9 picked) removes all 10, and any other count from
		// 2 to 8 is kept as picked.
		String selectKey = (String)newValue;
		Set<String> selectSet = getSelectKeyHashSet(selectKey);
		Set<String> defaultShowKeys = new HashSet<>(Lists.newArrayList(
				"productgroupcode", "productgroupname", "productcode", "productname",
				"elementcode", "elementname",
				"subelement", "subelementname"));

		Set<String> processShowKeys = new HashSet<>(Lists.newArrayList(
				"workcentercode", "workcentername",
				"processroutecode", "processroutename",
				"processseq",
				"operationno",
				"operation", "operationname",
				"operationdesc",
				"workstation"));
		//默认基本必显项
		selectSet.addAll(defaultShowKeys);

		DynamicObject dataEntity = getModel().getDataEntity();
		boolean onlyShowSum = dataEntity.getBoolean("onlyshowsum");
		if (onlyShowSum){
			//去掉所有非基本必显项
			setShowCol(defaultShowKeys);
			return;
		}
		//工序信息相关是一个统一的存在
		// 如果只选了一个，则全选；如果只少选一个，则全部去掉
		Set<String> selectProcessShowKeys = new HashSet<>(10);
		selectSet.forEach(s -> {
			if (processShowKeys.contains(s)) {
				selectProcessShowKeys.add(s);
			}
		});
		// Example: starting from all 10 process columns, unticking one leaves 9, so all are
		// removed. Starting from none, ticking one adds the rest.
		if(selectProcessShowKeys.size() == 1){
			selectSet.addAll(processShowKeys);
		}else if (selectProcessShowKeys.size() == processShowKeys.size()-1){
			selectSet.removeAll(processShowKeys);
		}
		setShowCol(selectSet);
	}

	/**
	 * 赋值显示字段集
	 */
	private void setShowCol(Set<String> selectSet){
		// Joins the set with a comma after each key, so {a, b} becomes "a,b,". The trailing comma
		// is harmless because getSelectKeyHashSet drops empty tokens. The order follows HashSet
		// iteration.
		StringBuilder sb = new StringBuilder();
		for (String field : selectSet){
			sb.append(field).append(",");
		}
		//把选中的字段存放到显示项字段中
		getModel().setValue("showkeycols",sb.toString());
		this.getView().updateView("showkeycols");
	}

	/**
	 * 处理查询期间查询日期
	 */
	private void dealQueryPeriod() {
		// An empty cost type counts as simulated here, so its calc record field stays visible
		// until a calculating type is picked.
		DynamicObject costTypeA = (DynamicObject) this.getModel().getValue("costtype_a");
		DynamicObject costTypeB = (DynamicObject) this.getModel().getValue("costtype_b");
		boolean isSimulatedA =
				costTypeA == null || CostTypePtyEnum.SIMULATED.getValue().equals(costTypeA.getString("type"));
		boolean isSimulatedB =
				costTypeB == null || CostTypePtyEnum.SIMULATED.getValue().equals(costTypeB.getString("type"));
		this.getView().setVisible(isSimulatedA, new String[]{"calcrecord_a"});
		this.getView().setVisible(isSimulatedB, new String[]{"calcrecord_b"});
		// The period is shown only when both cost types are chosen and neither is simulated. The
		// date is shown when either one is simulated. Neither is shown while a cost type is
		// missing.
		if (costTypeA == null || costTypeB == null) {
			// 任一成本类型未选择，不显示查询期间和查询日期
			setQueryVisible(Boolean.FALSE, Boolean.FALSE, null);
			return;
		}

		if (isSimulatedA || isSimulatedB) { // 任一为模拟，查询日期
			setQueryVisible(Boolean.TRUE, Boolean.FALSE, null);
			return;
		}
		setQueryVisible(Boolean.FALSE, Boolean.TRUE, null);
	}

	// 设置查询期间和查询日期的显隐性
	private void setQueryVisible(Boolean isDateShow, Boolean isPeriodShow, Long costTypeId) {
		this.getView().setVisible(isPeriodShow, new String[]{"queryperiod"});
		BasedataEdit queryPeriod = (BasedataEdit) this.getControl("queryperiod");
		queryPeriod.setMustInput(isPeriodShow);
		if (Boolean.TRUE.equals(isPeriodShow)) {
			// When the period is shown, it defaults to the first id CostUpdateHelper returns, or
			// null if the list is empty.
			List<Long> periodIds = CostUpdateHelper.getPeriodIds(costTypeId);
			getModel().setValue("queryperiod", periodIds.isEmpty() ? null : periodIds.get(0));
		} else {
			getModel().setValue("queryperiod", null);
		}
		this.getView().setVisible(isDateShow, new String[]{"querydate"});
		DateTimeEdit queryDate = this.getControl("querydate");
		queryDate.setMustInput(isDateShow);
		// When shown, the query date defaults to the current time from TimeServiceHelper.
		getModel().setValue("querydate", Boolean.TRUE.equals(isDateShow) ? TimeServiceHelper.now() : null);
	}
}
