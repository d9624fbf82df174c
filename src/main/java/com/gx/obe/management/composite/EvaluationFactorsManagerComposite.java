/*
 * Builds the evaluation-factor management panel for one tender project: a top row with evaluation
 * method and way combos plus action links, a row of category toggle buttons with tool links, and a
 * content area that holds one category editor at a time. The constructor lays out the widgets,
 * then init() takes the project and menu from projectAction and starts background tasks that fetch
 * the rule, the method dictionary and the progress state before filling the combos. Clicking a
 * category button calls loadEvaluationFaction with a two-digit code, which disposes the previous
 * editor and remembers the button in curEvaluationFactor; refreshFactorTree replays that button's
 * MouseUp to rebuild the editor. Service calls run off the UI thread and hand their results back
 * through Display.syncExec or asyncExec. A static block checks the license file when the class is
 * initialised.
 */
package com.gx.obe.management.composite;

import com.gx.obe.ColorConstants;
import com.gx.obe.action.bean.Action;
import com.gx.obe.common.dialog.BidRegulationsConfigDialog;
import com.gx.obe.common.file.enumeration.FileConstants;
import com.gx.obe.common.widget.dialog.MessageViewDialog;
import com.gx.obe.common.widget.thread.MyRunnable;
import com.gx.obe.common.widget.thread.SyncThread;
import com.gx.obe.common.widget.utils.MenuFunctionUtils;
import com.gx.obe.components.core.I18N;
import com.gx.obe.components.core.enumeration.TenderProjectEnum;
import com.gx.obe.config.utils.PropertiesUtils;
import com.gx.obe.management.dialog.ApplyToOtherTenderPackEvaluationFactorDialog;
import com.gx.obe.management.dialog.ImportFactorFromTenderProjectDialog;
import com.gx.obe.management.dialog.SelectTranscationServerDialog;
import com.gx.obe.management.thread.DownloadEvaluationFactorThread;
import com.gx.obe.management.thread.EvaluationFactorXmlResolverThread;
import com.gx.obe.management.thread.ImportBillOfQuantitiesThread;
import com.gx.obe.management.thread.NewExportEvaluationFactorThread;
import com.gx.obe.management.thread.SupplierEvaluationFactorXmlResolverThread;
import com.gx.obe.message.Messages;
import com.gx.obe.thread.SyncThreadSet;
import com.gx.obe.util.utils.CollectionUtils;
import com.gx.obe.util.utils.LogUtils;
import com.gx.obe.util.utils.ObjectUtils;
import com.gx.obe.util.utils.StringUtils;
import com.gx.obe.web.entity.DictionaryValue;
import com.gx.obe.web.entity.auth.Menu;
import com.gx.obe.web.entity.tender.TenderProjectEntity;
import com.gx.obe.web.entity.tender.TenderProjectRuleEntity;
import com.gx.obe.web.listener.WebBoolearListener;
import com.gx.obe.web.listener.WebIntegerListener;
import com.gx.obe.web.service.BaseDictionaryValueService;
import com.gx.obe.web.service.ProjectRuleService;
import com.gx.obe.web.service.TenderProjectService;
import com.gx.obe.web.service.evaluation.EvaluationFactorService;
import com.gx.obe.web.service.evaluation.EvaluationStepService;
import com.gx.security.Cert;
import com.gx.security.CertEnum;
import com.gx.security.CertUtil;
import com.gx.security.CertValidator;
import com.gx.security.NowTimeUtils;
import com.gx.security.SecurityRuntimeException;
import com.swtdesigner.ResourceManager;
import com.swtdesigner.SWTResourceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.MessageFormat;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.core.CallBack;
import org.eclipse.swt.core.MessageDialog;
import org.eclipse.swt.core.utils.FileDialogUtils;
import org.eclipse.swt.core.utils.WidgetUtils;
import org.eclipse.swt.core.widgets.ELink;
import org.eclipse.swt.core.widgets.ESepator;
import org.eclipse.swt.core.widgets.ImageButton;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

public class EvaluationFactorsManagerComposite extends Composite {

	/**
	 * Top row with seven columns: the method and way labels and combos, plus the regulation,
	 * response and bill links; initEvalMethodAction relays it out after the combo items change.
	 */
	private Composite eval_method_composite;
	/**
	 * Item text is the dictionary name, and the matching code is stored with setData under the
	 * item index as a string, e.g. key "0" for the first item.
	 */
	private Combo evaluation_method;
	/**
	 * Holds exactly two items, with codes "00" and "01" stored under the data keys "0" and "1" by
	 * initEvalMethodAction.
	 */
	private Combo evaluationWayCombo;
	/**
	 * Visible only for tender type "04", and showFactorType can still hide it when the
	 * BILL_FACTOR_JZGC permission is "02".
	 */
	private ELink importBillOfQuantities;
	
	/**
	 * Row of category buttons followed by the tool links; showFactorType relays it out after
	 * changing button visibility.
	 */
	private Composite type_composite;
	/**
	 * Category buttons: on mouseUp they load codes 00 compliance, 01 score, 03 bill, 04 credit and
	 * 02 price.
	 */
	private ImageButton complianceFactor;
	private ImageButton scoreFactor;
	private ImageButton billFactor;
	private ImageButton creditFactor;
	private ImageButton priceFactor;
	/**
	 * Hidden in init when the project's getParentId is null.
	 */
	private ELink applyToOtherPackBtn;
	
	/**
	 * Holds only the current category editor, which is replaced on every switch; it also carries
	 * the menu under data key "menu".
	 */
	private Composite load_composite;
	private Menu menu;
	/**
	 * Button of the category now shown. It is null until the first load and is used to clear the
	 * old selection and by refreshFactorTree.
	 */
	private ImageButton curEvaluationFactor;
	
	/**
	 * Rule record fetched by a background task in init and read by the combos, showFactorType and
	 * the bill category. It is changed in place before being passed to projectRuleService.
	 */
	private TenderProjectRuleEntity projectRule;
	private TenderProjectEntity tenderProjectEntity;
	private TenderProjectService tenderProjectService;
	private ProjectRuleService projectRuleService;
	private BaseDictionaryValueService baseDictionaryValueService;
	private EvaluationFactorService evaluationFactorService;
	private EvaluationStepService evaluationStepService;
	/**
	 * Set in init when the tender already has evaluation step ids; it blocks download, import and
	 * clear-all.
	 */
	private boolean isExistEvaluationStep;
	private Action projectAction;
	private List<DictionaryValue> dictionaryValueList;
	/**
	 * True when tenderProjectService reports the project in progress for a null stage; it disables
	 * both combos and blocks download.
	 */
	private boolean isInProgress = false;
	
	
	/**
	 * Shared between the download worker thread and the syncExec blocks it posts. It is set to
	 * true when the user declines, and then nothing is downloaded.
	 */
	private boolean returnFlag = false;
	/**
	 * Registers widgets under function keys, so initFunctionAuthority(menu) can apply permissions
	 * to them and getAuthority can be queried by key.
	 */
	private MenuFunctionUtils menuFunctionUtils = new MenuFunctionUtils();

	// 校验授权文件：签名、有效期及设备绑定
	static {
		// Every failure here, such as a missing file, a bad signature, an expired date or a device
		// mismatch, is rewrapped by the catch into an unchecked SecurityRuntimeException. An
		// exception that escapes a static initialiser makes the class fail to initialise, so no
		// panel can be built.
		try {
			// Hex text of an X.509-encoded public key. It is decoded to bytes and turned into a
			// PublicKey with the algorithm named by CertEnum.KEY_INIT_CODE.
			String publicKey = "308201b83082012c06072a8648ce3804013082011f02818100fd7f53811d75122952df4a9c2eece4e7f611b7523cef4400c31e3f80b6512669455d402251fb593d8d58fabfc5f5ba30f6cb9b556cd7813b801d346ff26660b76b9950a5a49f9fe8047b1022c24fbba9d7feb7c61bf83b57e7c6a8a6150f04fb83f6d3c51ec3023554135a169132f675f3ae2b61d72aeff22203199dd14801c70215009760508f15230bccb292b982a2eb840bf0581cf502818100f7e1a085d69b3ddecbbcab5c36b857b97994afbbfa3aea82f9574c0b3d0782675159578ebad4594fe67107108180b449167123e84c281613b7cf09328cc8a6e13c167a8b547c8d28e0a3ae1e2bb3a675916ea37f0bfa213562f1fb627a01243bcca4f1bea8519089a883dfe15ae59f06928b665e807b552564014c3bfecf492a0381850002818100def368b8757ce205e46b76640e4886cbd1604753a90cb07527b834a65e83b4f21b97ef443097e882e7c18dea3daea499e31201fa8e4df0f36b0cc00a64a01ccdd831f2856b7549f0eae5d7150fe5800e40bb3b25e3b2a38c51b3f07edd6c90b6f3db70ac12bc11d480cbcaa23a9f30f4db77c0928f3faf477f5e672f43a42a73";
			byte[] pub = CertUtil.decodeHex(publicKey);
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(pub);
			KeyFactory keyFactory = KeyFactory.getInstance(CertEnum.KEY_INIT_CODE);
			PublicKey pubKey = keyFactory.generatePublic(pubKeySpec);
			// Verifier for the algorithm named by CertEnum.SIGN_RNG_NAME, primed with the embedded
			// public key.
			Signature sig = Signature.getInstance(CertEnum.SIGN_RNG_NAME);
			sig.initVerify(pubKey);
			// The license path is the product root, then the sequence from CertValidator, then
			// ".cer".
			File licenseFile = new File(FileConstants.PRODUCT_ROOT + CertValidator.getInstance().getSequence() + ".cer");
			BufferedReader in = new BufferedReader(new FileReader(licenseFile));
			// Only the first line of the file is read; it holds Base64 text that decodes to the
			// certificate XML.
			String certificateXml = CertUtil.decodeBase64(in.readLine());
			in.close();
			Cert certificate = CertUtil.fromXML(certificateXml);
			// The signed bytes come from getSignnatureData and the signature is hex text, so both
			// are checked against the embedded key.
			sig.update(certificate.getSignnatureData());
			boolean flag = sig.verify(CertUtil.decodeHex(certificate.getSignature()));
			if (!flag) {
				throw new SecurityRuntimeException("您的授权证书无效 ，请与" + certificate.getIssuer() + "联系。");
			}
			// The certificate is rejected when its expiry date is before the date from
			// NowTimeUtils.getNowDate.
			if (certificate.getExpiresDate().before(NowTimeUtils.getNowDate())) {
				throw new SecurityRuntimeException("您的授权证书已过期，请与" + certificate.getIssuer() + "联系。");
			}
			// Device binding is skipped for TRIAL certificates. For other types, the motherboard
			// SN and the MAC are each checked only when the certificate carries them. The check is
			// a substring match, so the local value only has to appear somewhere in the
			// certificate string.
			boolean valMac = true;
			if (certificate.getCertType().getType().equals(Cert.CertType.TRIAL.getType())) {
				valMac = false;
			}
			if (valMac && certificate.getMotherBoardSN() != null
					&& !certificate.getMotherBoardSN().contains(CertValidator.getInstance().getMotherBoardSN())) {
				throw new SecurityRuntimeException("不是当前设备SN的授权文件，请与" + certificate.getIssuer() + "联系。");
			}
			if (valMac && certificate.getMac() != null
					&& !certificate.getMac().contains(CertValidator.getInstance().getMac())) {
				throw new SecurityRuntimeException("不是当前设备的授权文件，请与" + certificate.getIssuer() + "联系。");
			}
		} catch (Exception e) {
			throw new SecurityRuntimeException(e);
		}
	}

	/**
	 * Create the composite.
	 * @param parent
	 * @param style
	 */
	public EvaluationFactorsManagerComposite(Composite parent, Action projectAction, int style) {
		// All widgets are built first. init() runs last because it uses fields the layout code
		// creates, such as applyToOtherPackBtn, load_composite and the combos.
		super(parent, style);
		LogUtils.logClass(EvaluationFactorsManagerComposite.class);
		
		this.projectAction = projectAction;
		
		GridLayout gridLayout = new GridLayout(1, false);
		gridLayout.verticalSpacing = 0;
		gridLayout.marginHeight = 1;
		gridLayout.marginWidth = 1;
		setLayout(gridLayout);
		
		eval_method_composite = new Composite(this, SWT.NONE);
		GridLayout gl_composite_4 = new GridLayout(7, false);
		eval_method_composite.setLayout(gl_composite_4);
		eval_method_composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		Label label = new Label(eval_method_composite, SWT.NONE);
		label.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		label.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label.setText(Messages.EvalMethod);
		// The label and its combo share the EVALUATION_METHOD key, so permissions apply to both.
		menuFunctionUtils.addFunction(label, "EVALUATION_METHOD");
		
		evaluation_method = new Combo(eval_method_composite, SWT.READ_ONLY);
		evaluation_method.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				EvaluationFactorsManagerComposite.this.evaluationMethodSelectAction();
				
			}
		});
		GridData gd_evalMethodCombo = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_evalMethodCombo.widthHint = 150;
		evaluation_method.setLayoutData(gd_evalMethodCombo);
		menuFunctionUtils.addFunction(evaluation_method, "EVALUATION_METHOD");
		
		Label label_11 = new Label(eval_method_composite, SWT.NONE);
		label_11.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		label_11.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		label_11.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.NORMAL));
		label_11.setText(Messages.EvalWay);
		menuFunctionUtils.addFunction(label_11, "EVALUATION_WAY");
		
		evaluationWayCombo = new Combo(eval_method_composite, SWT.READ_ONLY);
		evaluationWayCombo.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				
				EvaluationFactorsManagerComposite.this.evaluationWaySelectAction();
				
			}
		});
		GridData gd_evalWayCombo = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gd_evalWayCombo.widthHint = 150;
		evaluationWayCombo.setLayoutData(gd_evalWayCombo);
		menuFunctionUtils.addFunction(evaluationWayCombo, "EVALUATION_WAY");
		
		// On click, opens the regulations dialog for the tenderProjectEntity that init set.
		ELink configRegulations = new ELink(eval_method_composite, SWT.WRAP);
		configRegulations.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				BidRegulationsConfigDialog dialog = new BidRegulationsConfigDialog(getShell(), tenderProjectEntity);
				dialog.open();
			}
		});
		configRegulations.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/config.png"));
		configRegulations.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		configRegulations.setText(Messages.Button_votoClause);
		menuFunctionUtils.addFunction(configRegulations, "CONFIG_REGULATIONS");
		
		ELink importsupplierFactorResponse = new ELink(eval_method_composite, SWT.WRAP);
		importsupplierFactorResponse.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				analySupplierResonce();
			}
		});
		importsupplierFactorResponse.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/import.png"));
		importsupplierFactorResponse.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		importsupplierFactorResponse.setText(Messages.Button_analysisResponse);
		menuFunctionUtils.addFunction(importsupplierFactorResponse, "ANALYSIS_RESPONSE");
		
		importBillOfQuantities = new ELink(eval_method_composite, SWT.WRAP);
		importBillOfQuantities.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				importBillOfQuantitiesAction();
			}
		});
		importBillOfQuantities.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/import.png"));
		importBillOfQuantities.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, true, 1, 1));
		importBillOfQuantities.setText("一键解析工程量清单");
		menuFunctionUtils.addFunction(importBillOfQuantities, "ANALYSIS_BILL");
		
		type_composite = new Composite(this, SWT.NONE);
		GridLayout gl_score_type_composite = new GridLayout(6, false);
		gl_score_type_composite.verticalSpacing = 0;
		type_composite.setLayout(gl_score_type_composite);
		type_composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		complianceFactor = new ImageButton(type_composite, SWT.NONE);
		complianceFactor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				// refreshFactorTree also fires mouseUp from code, so this handler is how the
				// category on show gets rebuilt.
				EvaluationFactorsManagerComposite.this.loadEvaluationFaction("00");
			}
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				editFactorName(complianceFactor, Messages.Factor_compliance);
			}
		});
		complianceFactor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		complianceFactor.setText(Messages.Factor_compliance);
		setFactorBtnCss(complianceFactor);
		
		scoreFactor = new ImageButton(type_composite, SWT.NONE);
		scoreFactor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				EvaluationFactorsManagerComposite.this.loadEvaluationFaction("01");
			}
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				editFactorName(scoreFactor, Messages.Factor_score);
			}
		});
		scoreFactor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		scoreFactor.setText(Messages.Factor_score);
		setFactorBtnCss(scoreFactor);

		billFactor = new ImageButton(type_composite, SWT.NONE);
		billFactor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				EvaluationFactorsManagerComposite.this.loadEvaluationFaction("03");
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				// Bill and credit pass plain keys here, while the other buttons pass message
				// texts; editFactorName has an empty body.
				editFactorName(billFactor,"billFactor");
			}
		});
		billFactor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		billFactor.setText("清单指标");
		menuFunctionUtils.addFunction(billFactor, "BILL_FACTOR");
		setFactorBtnCss(billFactor);
		
		creditFactor = new ImageButton(type_composite, SWT.NONE);
		creditFactor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				EvaluationFactorsManagerComposite.this.loadEvaluationFaction("04");
			}
			
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				editFactorName(creditFactor,"creditFactor");
			}
		});
		creditFactor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		// The label is the configured creditFactor enum value, falling back to the given default,
		// followed by the suffix.
		creditFactor.setText(PropertiesUtils.getEnum("creditFactor", "综合信用") + "指标");
		menuFunctionUtils.addFunction(creditFactor, "CREDIT_FACTOR");
		setFactorBtnCss(creditFactor);
		
		priceFactor = new ImageButton(type_composite, SWT.NONE);
		priceFactor.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				EvaluationFactorsManagerComposite.this.loadEvaluationFaction("02");
			}
			@Override
			public void mouseDoubleClick(MouseEvent e) {
				editFactorName(priceFactor,Messages.Factor_price);
			}
		});
		priceFactor.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, false, 1, 1));
		priceFactor.setText(Messages.Factor_price);
		menuFunctionUtils.addFunction(priceFactor, "PRICE_FACTOR");
		setFactorBtnCss(priceFactor);
		// Nested seven-column composite in which an empty label takes the spare width and pushes
		// the links to the right.
		Composite composite = new Composite(type_composite, SWT.NONE);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		composite.setLayout(new GridLayout(7, false));
		
		Label lblNewLabel = new Label(composite, SWT.NONE);
		lblNewLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
		
		applyToOtherPackBtn = new ELink(composite, SWT.NONE);
		applyToOtherPackBtn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				EvaluationFactorsManagerComposite.this.applyToOtherPackAction();
			}
		});
		applyToOtherPackBtn.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, false, false, 1, 1));
		// Starting text only; init replaces it with the sub-package term for the tender type.
		applyToOtherPackBtn.setText(MessageFormat.format(Messages.Button_applyToOthers, Messages.Package));
		applyToOtherPackBtn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/copy.png"));
		menuFunctionUtils.addFunction(applyToOtherPackBtn, "APPLY_FACTOR");
		
		ELink refresh_btn = new ELink(composite, SWT.NONE);
		refresh_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				refreshFactorTree();
			}
		});
		refresh_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		refresh_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/refresh.png"));
		refresh_btn.setText(Messages.Button_refresh);
		
		ELink download_btn = new ELink(composite, SWT.NONE);
		download_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				downLoadFactorAction();
			}
		});
		
		download_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		download_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/download.png"));
		download_btn.setText(Messages.Button_download);
		menuFunctionUtils.addFunction(download_btn, "DOWNLOAD_FACTOR");
		
		ELink import_btn = new ELink(composite, SWT.NONE);
		import_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				importFactorFromTenderProject();
			}
		});
		
		import_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		import_btn.setText(Messages.Button_import);
		import_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/import.png"));
		import_btn.setToolTipText(Messages.Tips_importFromProject);
		menuFunctionUtils.addFunction(import_btn, "IMPORT_FACTOR");
		
		ELink export_btn = new ELink(composite, SWT.NONE);
		export_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				exportFactorFromTenderProject();
			}
		});
		
		export_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		export_btn.setText(Messages.Button_export);
		export_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/export.png"));
		export_btn.setToolTipText(Messages.Tips_exportFromProject);
		menuFunctionUtils.addFunction(export_btn, "EXPORT_FACTOR");
		
		ELink cleanall_btn = new ELink(composite, SWT.NONE);
		cleanall_btn.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseUp(MouseEvent e) {
				delAllFactorAction();
			}
		});
		
		cleanall_btn.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1));
		cleanall_btn.setImage(ResourceManager.getPluginImage("com.gx.obe.common.icons", "icons/btn/blue/delete.png"));
		cleanall_btn.setText(Messages.Button_clearAllFactor);
		cleanall_btn.setToolTipText(Messages.Button_deleteAll);
		menuFunctionUtils.addFunction(cleanall_btn, "DELETE_ALL_FACTOR");
		
		ESepator fact_tab = new ESepator(type_composite, SWT.NONE);
		// The separator spans all six columns of type_composite, under the buttons.
		fact_tab.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 6, 1));
		fact_tab.setLineWidth(2);
		fact_tab.setBackground(ColorConstants.SKIN_BG);
		
		
		// The grey background shows as a one-pixel-free border around the white load_composite,
		// whose FillLayout stretches the single editor across the whole area.
		Composite content_omposite = new Composite(this, SWT.NONE);
		content_omposite.setBackground(ColorConstants.BORDER_LINE_COLOR);
		content_omposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		GridLayout gl_content_omposite = new GridLayout(1, false);
		gl_content_omposite.marginHeight = 0;
		gl_content_omposite.marginWidth = 0;
		content_omposite.setLayout(gl_content_omposite);
		
		load_composite = new Composite(content_omposite, SWT.NONE);
		load_composite.setBackground(SWTResourceManager.getColor(SWT.COLOR_WHITE));
		FillLayout fl_load_composite = new FillLayout(SWT.HORIZONTAL);
		fl_load_composite.marginHeight = 5;
		fl_load_composite.marginWidth = 5;
		load_composite.setLayout(fl_load_composite);
		load_composite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		init();
	}
	
	/**
	 * Must run on the UI thread after the widgets exist. It reads the project and menu, creates
	 * the services, and starts the loading tasks; most state fields are filled later by those
	 * tasks, not here.
	 */
	private void init(){
		// Project and menu both come from projectAction. Permissions are applied here and again at
		// the end of init.
		this.tenderProjectEntity = this.projectAction.getTenderProject();
		this.menu = this.projectAction.getMenu();
		menuFunctionUtils.initFunctionAuthority(menu);
		
		// The link text names the sub-package term that I18N returns for this tender type.
		applyToOtherPackBtn.setText(MessageFormat.format(Messages.Button_applyToOthers, 
				I18N.getString("subPackage", tenderProjectEntity.getTenderType())));
		
		// Stores the menu on load_composite under key "menu", where editors created inside it can
		// read it from their parent.
		load_composite.setData("menu", menu);
		
		tenderProjectService = new TenderProjectService();
		projectRuleService =  new ProjectRuleService();
		baseDictionaryValueService = new BaseDictionaryValueService();
		evaluationFactorService = new EvaluationFactorService();
		evaluationStepService = new EvaluationStepService();
		
		// The main task posts UI work through syncExec. It loads the compliance category, hides
		// the apply link when getParentId is null, and fills the combos from projectRule and
		// dictionaryValueList, which the three tasks added below populate.
		SyncThreadSet myThreadSet = new SyncThreadSet("加载指标", new SyncThreadSet.Runnable(){

			@Override
			public void run() {
				Display.getDefault().syncExec(new java.lang.Runnable(){

					@Override
					public void run() {
						// Returns early if the panel was disposed before this UI work ran.
						if(load_composite.isDisposed()) return;
						loadEvaluationFaction("00");
						if(tenderProjectEntity.getParentId()==null){
							/* 单包不显示批量应用到其他分包 */
							WidgetUtils.setControlVisible(applyToOtherPackBtn,false);
						}
						initEvalMethodAction();
					}
				});
			}
			
		});
		// Fetches the latest rule. projectRule stays null until this task runs, yet
		// initEvalMethodAction, showFactorType and the bill category all read it.
		myThreadSet.addSyncExec(new SyncThread("刷新规则", new SyncThread.Runnable(){

			@Override
			public void run() {
				//刷新最新的规则
				projectRule =  projectAction.refreshTenderProjectRule();
			}
			
		}));
		myThreadSet.addSyncExec(new SyncThread("获取评标办法", new SyncThread.Runnable(){

			@Override
			public void run() {
				// Loads the method options from dictionary type EVAL_METHOD.
				dictionaryValueList = baseDictionaryValueService.getDictionaryValueList("EVAL_METHOD");
			}
			
		}));
		// Auto-parses factors from the tender file only for a fresh project. It returns early when
		// the project is in progress, when evaluation steps exist, or when the factor count is
		// above zero.
		myThreadSet.addSyncExec(new SyncThread("如果没有步骤且没有指标，则自动解析文件中的指标", new SyncThread.Runnable(){

			@Override
			public void run() {
				// Also sets isInProgress and isExistEvaluationStep as side effects, which the
				// combos, download, import and clear-all read later.
				isInProgress = tenderProjectService.isInProgress(tenderProjectEntity.getId(), null);
				
				List<String> nodeList  = evaluationStepService.getIdByTenderIdCount(tenderProjectEntity.getId());
				isExistEvaluationStep = CollectionUtils.isNotNull(nodeList);
				
				if(isInProgress || isExistEvaluationStep){
					return;
				}else{
					int factorCount = evaluationFactorService.getFactorCountByTenderId(tenderProjectEntity.getId());
					if (factorCount > 0){
						return;
					}
				}
				
				// The resolver runs on its own thread. Its callback ignores isUpdate and uses
				// asyncExec to get back to the UI thread, where it reloads the category on show
				// and the combos.
				new EvaluationFactorXmlResolverThread(tenderProjectEntity, new CallBack(){

					@Override
					public void callBackBoolean(boolean isUpdate) {
						Display.getDefault().asyncExec(new java.lang.Runnable(){

							@Override
							public void run() {
								// Skipped when the panel was disposed while parsing ran.
								if(!evaluation_method.isDisposed()){
									refreshFactorTree();
									initEvalMethodAction();
								}
							}
						});
					}
					
				}).start();
			}
			
		}));
		myThreadSet.setMessage(Messages.Tips_requesting);
		myThreadSet.start();
		
		// The bill import link is visible only for tender type "04".
		WidgetUtils.setControlVisible(importBillOfQuantities, "04".equals(tenderProjectEntity.getTenderType()) );
		// Permissions are applied again after the bill link's visibility has been set.
		menuFunctionUtils.initFunctionAuthority(menu);
	}
	
	/**
	 * Rebuilds both combos from dictionaryValueList and projectRule, so it must run on the UI
	 * thread after the rule has been fetched.
	 */
	private void initEvalMethodAction(){
		evaluation_method.removeAll();
		if (dictionaryValueList != null && dictionaryValueList.size() > 0){
			for(DictionaryValue evaluationMethod : dictionaryValueList){
				// The current item count is used as the index, so each data key equals the item's
				// position; e.g. the third entry gets key "2" mapped to its dictionary code.
				int index = evaluation_method.getItemCount();
				evaluation_method.add(evaluationMethod.getDictValueName(), index);
				evaluation_method.setData(ObjectUtils.getObjString(index), evaluationMethod.getDictValueCode());
			}
			// Selects the item whose stored code matches the rule's method type.
			WidgetUtils.setComboSelection(evaluation_method, projectRule.getEvalMethodType());
		}
		
		// Updates the category buttons for the rule's method type; this runs even when the
		// dictionary list is empty.
		showFactorType();
		
		evaluationWayCombo.removeAll();
		// Fixed two-option list: codes "00" and "01", with display names from TenderProjectEnum.
		evaluationWayCombo.add(TenderProjectEnum.getEvalWayCn("00"), 0);
		evaluationWayCombo.setData("0", "00");
		evaluationWayCombo.add(TenderProjectEnum.getEvalWayCn("01"), 1);
		evaluationWayCombo.setData("1", "01");
		WidgetUtils.setComboSelection(evaluationWayCombo, projectRule.getEvalWay());
		
		// Both combos can be edited only while the project is not in progress.
		if(isInProgress){
			evaluation_method.setEnabled(false);
			evaluationWayCombo.setEnabled(false);
		}else{
			evaluation_method.setEnabled(true);
			evaluationWayCombo.setEnabled(true);
		}
		
		// Relays out the row because the combo contents changed.
		eval_method_composite.layout();
	}
	
	/**
	 * Replaces the content with the editor for one category code: 00 compliance, 01 score, 02
	 * price, 03 bill, 04 credit. Old children are disposed and the previous button is deselected
	 * first; then the new button is remembered and selected.
	 */
	private void loadEvaluationFaction(String auditType){
		if(load_composite.isDisposed()){
			return;
		}
		// Disposing every child leaves load_composite empty, so its FillLayout shows only the new
		// editor.
		for(Control control : load_composite.getChildren()){
			control.dispose();
		}
		
		if (curEvaluationFactor != null && !curEvaluationFactor.isDisposed()){
			curEvaluationFactor.setSelection(false);
		}
		if(auditType.equals("00")){
			new ComplianceFactorsComposite(load_composite, projectAction, SWT.NONE);
			curEvaluationFactor = complianceFactor;
		}else if(auditType.equals("01")){
			new ScoreFactorsManagerComposite(load_composite, projectAction, SWT.NONE);
			curEvaluationFactor = scoreFactor;
		}else if(auditType.equals("02")){
			new PriceFactorsManagerComposite(load_composite, projectAction, SWT.NONE);
			curEvaluationFactor = priceFactor;
		}else if(auditType.equals("03")){
			// Bill and credit editors are filled through refresh rather than projectAction. The
			// bill editor also takes the rule and its method type, so projectRule must already be
			// loaded.
			new BusinessFactorManagerComposite(load_composite, SWT.NONE).refresh(tenderProjectEntity, projectRule, projectRule.getEvalMethodType());
			curEvaluationFactor = billFactor;
		}else if(auditType.equals("04")){
			new CreditFactorManagerComposite(load_composite, SWT.NONE).refresh(tenderProjectEntity);
			curEvaluationFactor = creditFactor;
		}
		// With a code outside 00–04, no editor is created and the previously shown button is
		// selected again.
		curEvaluationFactor.setSelection(true);
		
		load_composite.layout();
	}
	
	/**
	 * Saves a method change only when the rule is loaded and the selected code differs from the
	 * rule's current type; choosing the same method again does nothing.
	 */
	private void evaluationMethodSelectAction(){
		if ((projectRule != null) && !StringUtils.equals(ObjectUtils.getObjString(WidgetUtils.getComboSelection(evaluation_method)), projectRule.getEvalMethodType())){
			if (projectRule != null){
				projectRule.setEvalMethodName(evaluation_method.getText());
				projectRule.setEvalMethodType(ObjectUtils.getObjString(WidgetUtils.getComboSelection(evaluation_method)));
				// params lists the rule fields the update writes, with id identifying the record.
				String[] params = {"id" ,"evalMethodName", "evalMethodType"};
				// Method "04" also sets viewBidPrice, viewPriceScore and showBidPrice to "00" and
				// adds them to the saved fields, so six fields are written instead of three.
				if (ObjectUtils.equals(projectRule.getEvalMethodType(), "04")){
					projectRule.setViewBidPrice("00");
					projectRule.setViewPriceScore("00");
					projectRule.setShowBidPrice("00");
					params = new String[]{"id" ,"evalMethodName", "evalMethodType", "viewBidPrice", "viewPriceScore","showBidPrice"};
				}else{
					params = new String[]{"id" ,"evalMethodName", "evalMethodType"};
				}
				
				// The save runs on a worker. The listener comes back on the UI thread and, on
				// success, reapplies showFactorType for the new method.
				UpdateAssignPropertyThread updateAssignPropertyThread = new UpdateAssignPropertyThread(projectRule, params, 
						new WebBoolearListener(){
					@Override
					public void run(boolean isOk) {
						if (isOk){
							MessageDialog.openShortMessage(Messages.Tips_operateSuccess);
							showFactorType();
						}else{
							MessageDialog.openShortMessage(Messages.Tips_operateFail);
						}
					}
				});
				updateAssignPropertyThread.start();
			}
		}
	}
	/**
	 * Sets category button visibility from the method type, the tender type and permissions.
	 * Method "01" hides bill and credit, switches to compliance if another category is shown, and
	 * hides price or score when their *_MIN_METHOD permission is "02". For tender type "04",
	 * permission "02" on a *_JZGC key hides price, bill together with its import link, or credit;
	 * for any other type, bill, credit and the import link are hidden.
	 */
	private void showFactorType(){
		boolean isMinMethod = "01".equals(projectRule.getEvalMethodType());

		if (isMinMethod){
			//隐藏
			WidgetUtils.setControlVisible(billFactor, false);
			WidgetUtils.setControlVisible(creditFactor, false);
			if (!(complianceFactor).equals(curEvaluationFactor)){
				loadEvaluationFaction("00");
			}
			if ("02".equals(menuFunctionUtils.getAuthority("PRICE_FACTOR_MIN_METHOD"))){
				WidgetUtils.setControlVisible(priceFactor,false);
			}
			if ("02".equals(menuFunctionUtils.getAuthority("SCORE_FACTOR_MIN_METHOD"))){
				WidgetUtils.setControlVisible(scoreFactor, false);
			}
			
		}else{
			// For methods other than "01", a bill category on show is reloaded so it picks up the
			// new method type from projectRule.
			if ((billFactor).equals(curEvaluationFactor)){
				loadEvaluationFaction("03");
			}
		}
		
		if ("04".equals(tenderProjectEntity.getTenderType())){
			if ("02".equals(menuFunctionUtils.getAuthority("PRICE_FACTOR_JZGC"))){
				WidgetUtils.setControlVisible(priceFactor, false);
			}
			if ("02".equals(menuFunctionUtils.getAuthority("BILL_FACTOR_JZGC"))){
				WidgetUtils.setControlVisible(billFactor, false);
				WidgetUtils.setControlVisible(importBillOfQuantities, false);
			}
			if ("02".equals(menuFunctionUtils.getAuthority("CREDIT_FACTOR_JZGC"))){
				WidgetUtils.setControlVisible(creditFactor, false);
			}
		}else{
			WidgetUtils.setControlVisible(billFactor, false);
			WidgetUtils.setControlVisible(creditFactor, false);
			WidgetUtils.setControlVisible(importBillOfQuantities, false);
		}
		
		// Relays out the button row after the visibility changes.
		type_composite.layout();
	}
	
	/**
	 * Saves only evalWay, and only when the rule is loaded and a way is selected that differs from
	 * the rule's value; a null selection or the same value does nothing.
	 */
	private void evaluationWaySelectAction(){
		String selectEvalWayType = ObjectUtils.getObjString(WidgetUtils.getComboSelection(evaluationWayCombo));
		if ((projectRule != null) && !(selectEvalWayType == null || selectEvalWayType.equals(projectRule.getEvalWay()))){
			if (projectRule != null){
				projectRule.setEvalWay(selectEvalWayType);
				UpdateAssignPropertyThread updateAssignPropertyThread = new UpdateAssignPropertyThread(projectRule, new String[]{"id","evalWay"}, 
						new WebBoolearListener(){
					@Override
					public void run(boolean isOk) {
						if (isOk){
							MessageDialog.openShortMessage(Messages.Tips_operateSuccess);
						}else{
							MessageDialog.openShortMessage(Messages.Tips_operateFail);
						}
					}
				});
				updateAssignPropertyThread.start();
			}
		}
	}
	
	/**
	 * Saves the named fields of a rule through projectRuleService in run(), then passes the
	 * boolean result to the listener on the UI thread.
	 */
	class UpdateAssignPropertyThread extends MyRunnable{
		
		private WebBoolearListener listener;
		private TenderProjectRuleEntity tenderProjectRuleEntity;
		private String[] params;

		public UpdateAssignPropertyThread(TenderProjectRuleEntity tenderProjectRuleEntity, String[] params, WebBoolearListener listener){
			this.listener = listener;
			this.tenderProjectRuleEntity = tenderProjectRuleEntity;
			this.params = params; 
		}

		@Override
		public void run() {
			final boolean isUpdate = projectRuleService.updateAssignProperty(tenderProjectRuleEntity, params);
			// syncExec makes run() wait until the listener, which opens message dialogs, has
			// finished on the UI thread.
			Display.getDefault().syncExec(new java.lang.Runnable(){
				@Override
				public void run() {
					listener.run(isUpdate);
				}
			});
		}
		
	}
	
	/**
	 * After the user confirms overwriting the previous data, starts the supplier response parser
	 * before opening the dialog. The parser reports its progress through the dialog's callback.
	 */
	private void analySupplierResonce(){
		if (MessageDialog.openConfirm(getShell(), "此操作会覆盖上一次操作数据，确认要进行数据覆盖吗？")){
			MessageViewDialog dialog = new MessageViewDialog(getShell(), SWT.DEFAULT);
			new SupplierEvaluationFactorXmlResolverThread(tenderProjectEntity, dialog.getCallBack()).start();
			dialog.setTitle("解析投标响应文件");
			dialog.open();
		}
	}
	
	/**
	 * Refused once the project is in stage "03". Otherwise, after confirmation, the bill import
	 * thread reports into a progress dialog.
	 */
	private void importBillOfQuantitiesAction(){
		if (tenderProjectService.isInProgress(tenderProjectEntity.getId(), "03")){
			MessageDialog.openInformation(getShell(), "已进入清标环节，不能进行此操作！");
			return;
		}
		if (MessageDialog.openConfirm(getShell(), "确认要全部重新解析工程量清单吗？")){
			MessageViewDialog dialog = new MessageViewDialog(getShell(), SWT.DEFAULT);
			ImportBillOfQuantitiesThread thread = new ImportBillOfQuantitiesThread(tenderProjectEntity, dialog.getCallBack());
			thread.start();
			dialog.setTitle("解析工程量清单");
			dialog.open();
			// stop is called on the thread once dialog.open returns.
			thread.stop();
		}
	}
	
	private void editFactorName(ImageButton factorButton, String enumKey){
	}
	
	/**
	 * Applies the shared look of a category button: margins, bold font, a light grey background,
	 * and skin colours for the active and selected states. Later margin calls override earlier
	 * ones, leaving left 20, right 10, and top and bottom 5.
	 */
	private void setFactorBtnCss(ImageButton factorBtn){
		factorBtn.setRightMargin(10);
		factorBtn.setLeftMargin(10);
		factorBtn.setTopMargin(5);
		factorBtn.setBottomMargin(5);
		factorBtn.setRightMargin(20);
		factorBtn.setLeftMargin(20);
		factorBtn.setTopMargin(5);
		factorBtn.setBottomMargin(5);
		factorBtn.setRightMargin(10);
		factorBtn.setFont(SWTResourceManager.getFont("微软雅黑", 10, SWT.BOLD));
		factorBtn.setForeground(ColorConstants.NOTE_TIPS_COLOR);
		factorBtn.setBackgroundColor(SWTResourceManager.getColor(245,245,245));
		
		factorBtn.setActiveForeground(ColorConstants.SKIN_ACTIVE_FOREGROUND);
		factorBtn.setActiveBackgroundColor(ColorConstants.SKIN_ACTIVE_BG);
		factorBtn.setSelectionForeground(ColorConstants.SKIN_SELECTOIN_FOREGROUND);
		factorBtn.setSelectionBgColor(ColorConstants.SKIN_BG);
	}
	
	/**
	 * Counts the tender's factors off the UI thread. The dialog that copies factors to other
	 * packages opens only if at least one factor exists; otherwise the user is told to set factors
	 * first.
	 */
	private void applyToOtherPackAction(){
		UpdateEvaluationFactorThread updateEvaluationFactorThread = 
				new UpdateEvaluationFactorThread(tenderProjectEntity.getId(), new WebIntegerListener(){

					@Override
					public void run(Integer size) {
						if (size > 0){
							ApplyToOtherTenderPackEvaluationFactorDialog applyToOtherTenderPackDialog = 
									new ApplyToOtherTenderPackEvaluationFactorDialog(getShell(), tenderProjectEntity);
							applyToOtherTenderPackDialog.open();
						}else{
							MessageDialog.openShortMessage("请先设置评审指标！");
						}
						
					}
			
		});
		updateEvaluationFactorThread.start();
	}
	
	/**
	 * Counts the factors for the given tender id and hands the count to the listener on the UI
	 * thread; it changes no data.
	 */
	class UpdateEvaluationFactorThread extends MyRunnable{
		
		private WebIntegerListener listener;
		private String id;

		public UpdateEvaluationFactorThread(String id, WebIntegerListener listener){
			this.listener = listener;
			this.id = id;
		}

		@Override
		public void run() {
			final int factorCount = evaluationFactorService.getFactorCountByTenderId(id);
			
			Display.getDefault().syncExec(new java.lang.Runnable(){
				@Override
				public void run() {
					listener.run(factorCount);
				}
			});
		}
		
	}
	
	/**
	 * Rebuilds the category on show by firing MouseUp on its button, which runs that button's
	 * loadEvaluationFaction call. Does nothing before the first load or after the button is
	 * disposed.
	 */
	private void refreshFactorTree(){
		if (curEvaluationFactor != null && !curEvaluationFactor.isDisposed()){
			curEvaluationFactor.notifyListeners(SWT.MouseUp, null);
		}
	}
	
	/**
	 * The checks run on a new thread because they call services, and each prompt is posted with
	 * syncExec so the thread waits for the answer. The method stops if evaluation has started or
	 * steps exist. Without a transaction server id, the user confirms and picks a server; with
	 * one, the user confirms overwriting any existing factors. The download dialog opens only if
	 * returnFlag stays false.
	 */
	private void downLoadFactorAction() {
		Thread thread =new Thread(new Runnable() {
			
			@Override
			public void run() {
				//评审进入后不能下载指标
				if(isInEvaluationProgress()){
					return;
				}
				if (isInProgress || isExistEvaluationStep){
					Display.getDefault().syncExec(new java.lang.Runnable(){
						public void run() {
							MessageDialog.openConfirm(getShell(), "已经设置评标步骤，不能进行此操作！");
						}
					});
					return;
				}
				// Reset before the prompts; any declined prompt or an empty server choice sets it
				// to true.
				returnFlag = false;
				// An empty server id means a server must be chosen first; the chosen id is stored
				// on tenderProjectEntity before the download thread is built from it.
				if(StringUtils.isEmpty(ObjectUtils.getObjString(tenderProjectEntity.getTransactionServerId()))){
					Display.getDefault().syncExec(new java.lang.Runnable(){
						public void run() {
							if(!MessageDialog.openConfirm(getShell(), "已经设置评标步骤，您下载指标后，需要重新设置评标步骤，确认继续此操作吗？")){
								returnFlag = true;
								return;
								}
							returnFlag = false;
							SelectTranscationServerDialog expertLibDialog = new SelectTranscationServerDialog(getShell());
							expertLibDialog.setTitle(Messages.Dialog_warmTips);
							expertLibDialog.open();
							String transServerId = expertLibDialog.getTransServerId();
							if(StringUtils.isNotEmpty(transServerId)){
								tenderProjectEntity.setTransactionServerId(transServerId);
								returnFlag = false;
							}else {
								returnFlag = true;
							}
						}
					});
				}else{
					// With a server already set, confirmation is asked only when factors exist;
					// with none, the download goes ahead at once.
					List<String> factorIdList = evaluationFactorService.getFactorIdList(tenderProjectEntity.getId(), null);
					if(factorIdList != null && factorIdList.size() > 0){
						Display.getDefault().syncExec(new java.lang.Runnable(){
							public void run() {
								if(!MessageDialog.openConfirm(getShell(), "已存在评审指标，重新下载后会覆盖已有的指标， 是否继续？")){
									returnFlag = true;
									return;
									}
								returnFlag = false;
							}
						});
					}
				}
				
				// The download dialog is created and opened inside syncExec, so the worker thread
				// waits on it.
				if(!returnFlag){
					Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
								MessageViewDialog dialog = new MessageViewDialog(getShell(), SWT.DEFAULT);
								new DownloadEvaluationFactorThread(tenderProjectEntity, dialog.getCallBack()).start();
								dialog.setTitle(MessageFormat.format(Messages.Button_downloadFormat, Messages.Factor_factor));
								dialog.open();
								
								// Runs when dialog.open returns, so the category on show is
								// rebuilt after the download dialog closes.
								refreshFactorTree();
					}
					});
				}
			}
		});
		thread.start();
	}
	

	/**
	 * Checks the progress state off the UI thread, then on the UI thread refuses when evaluation
	 * steps exist. Otherwise it opens the import dialog, whose callback refreshes the category on
	 * show.
	 */
	private void importFactorFromTenderProject(){
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				if(isInEvaluationProgress()){
					return;
				}
				Display.getDefault().syncExec(new java.lang.Runnable(){
					@Override
					public void run() {
						if (isExistEvaluationStep){
							MessageDialog.openWarning(getShell(), "已经设置评标步骤，不能进行此操作！");
							return;
						}
						ImportFactorFromTenderProjectDialog dialog = 
								new ImportFactorFromTenderProjectDialog(getShell(), tenderProjectEntity);
						dialog.setCallBack(new CallBack(){
							@Override
							public void callBack() {
								refreshFactorTree();
							}
						});
						dialog.open();
					}
				});
			}
		});
		thread.start();
	
	}
	
	/**
	 * The suggested file name is the tender number in brackets, then the name and a suffix; e.g.
	 * number A1 and name Road give "[A1]Road_评审指标". The filter is *.xml.
	 */
	private void exportFactorFromTenderProject(){
		String projName = "["+tenderProjectEntity.getTenderNo()+"]" + tenderProjectEntity.getTenderName() +"_评审指标";
		String  saveFilePath = FileDialogUtils.getFileSavePath(projName, Messages.Button_save, new String[]{"*.xml"},
				new String[][]{{"XML文件(*.xml)"}} );
		// An empty path returns without exporting; otherwise the export thread reports into a
		// progress dialog.
		if (StringUtils.isNotEmpty(saveFilePath)){
			MessageViewDialog messageDialog = new MessageViewDialog(getShell(), SWT.DEFAULT);
			new NewExportEvaluationFactorThread(tenderProjectEntity, saveFilePath, messageDialog.getCallBack()).start();
			messageDialog.setTitle("导出指标");
			messageDialog.open();
		}
		
	}
		
	/**
	 * Runs on the UI thread. It is blocked when evaluation has started or steps exist; after
	 * confirmation the delete runs on a new thread and the view is refreshed through syncExec.
	 */
	private void delAllFactorAction(){
		if (isInEvaluationProgress()){
			return;
		}
		if (isExistEvaluationStep){
			MessageDialog.openWarning(getShell(), "已经设置评标步骤，不能进行此操作！");
			return;
		}
		if (MessageDialog.openConfirm(getShell(), "确认要清空所有的指标吗？")){
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					evaluationFactorService.delAllEvaluationFactor(tenderProjectEntity.getId());
	
					Display.getDefault().syncExec(new java.lang.Runnable(){
						@Override
						public void run() {
							refreshFactorTree();
						}
					});
				}
			});
			thread.start();
		}
	}

	@Override
	protected void checkSubclass() {
	}
	
	/**
	 * Asks whether the project has entered evaluation, with a null stage, and shows a warning when
	 * it has. It is called from both worker threads and the UI thread; on the UI thread, syncExec
	 * runs the warning at once.
	 */
	private boolean isInEvaluationProgress(){
		boolean isInEvaluationProgress = tenderProjectService.isInProgress(tenderProjectEntity.getId(), null);
		if(isInEvaluationProgress){
			Display.getDefault().syncExec(new java.lang.Runnable(){
				public void run() {
					MessageDialog.openWarning(getShell(), Messages.Dialog_warmTips, Messages.Tips_enteredEvaluation);
				}
			});
		}
		return isInEvaluationProgress;
	}
}
