/*
 * Validates, stores, loads and runs process XML definitions for the Bulbasaur engine.
 * saveBalbasaurXml parses the XML into a Definition, persists the XML together with an MD5 of that
 * definition, and caches both in BulbasaurSdkManager. runBalbasaurXml compares the cached MD5 with
 * the persisted one and reloads through cachedXml when they differ. It then builds a Machine,
 * fills its context and runs it on the calling thread. The persistence backend is chosen lazily by
 * getPersit from the configured persist type and reused afterwards.
 */
package com.ai.ipu.bulbasaur.sdk.service;

import com.ai.ipu.basic.cipher.MD5;
import com.ai.ipu.basic.file.FileUtil;
import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.bulbasaur.sdk.IBalbasaur;
import com.ai.ipu.bulbasaur.sdk.IPersist;
import com.ai.ipu.bulbasaur.sdk.callback.IpuCallBack;
import com.ai.ipu.bulbasaur.sdk.config.IpuBalbasaurSdkConfig;
import com.ai.ipu.bulbasaur.sdk.util.BulbasaurSdkManager;
import com.ai.ipu.bulbasaur.sdk.util.SpringUtil;
import com.tmall.pokemon.bulbasaur.core.Machine;
import com.tmall.pokemon.bulbasaur.core.MachineFactory;
import com.tmall.pokemon.bulbasaur.core.Parser;
import com.tmall.pokemon.bulbasaur.core.Place;
import com.tmall.pokemon.bulbasaur.core.model.BizInfo;
import com.tmall.pokemon.bulbasaur.core.model.Definition;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class BalbasaurService implements IBalbasaur {
	
	private static final ILogger log = IpuLoggerFactory.createLogger(BalbasaurService.class);
	
    private final static String PROCESS_NAME = "process";
    // 存储的方式
    private IPersist persist;
    
    @Autowired
    private MachineFactory machineFactory;
    
    @Autowired
    Parser parser;
    
    @Autowired
    Place place;
	
	@Override
    public boolean validBalbasaurXml(String xml) throws Exception {
		// 1.校验ipuBalbasaur的xml的合法性
        if (StringUtil.isEmpty(xml)) {
            IpuUtility.error("xml为空，无法校验！xml=" + xml);
        }
        //根据模板验证xml内容
        InputStream in = null;
        String xsdTemplate = null;
        try {
            in = IpuBalbasaurSdkConfig.class.getClassLoader().getResourceAsStream("processOTAS.xsd");
            xsdTemplate = FileUtil.readFile(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        if (StringUtil.isEmpty(xsdTemplate)) {
            IpuUtility.error("没有找到processOTAS.xsd模板！");
        }
        // Errors while loading or compiling the schema are thrown to the caller, whereas failures
        // inside the later validate block are logged and reported as false.
        SchemaFactory factory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        Source schemaSource = new StreamSource(
                new ByteArrayInputStream(xsdTemplate.getBytes("UTF-8")));
        Schema schema = factory.newSchema(schemaSource);
        ByteArrayInputStream bais = null;
        Validator validator = schema.newValidator();
        // 校验时不加载外部DTD和schema
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
        validator.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        try {
            bais = new ByteArrayInputStream(xml.getBytes("UTF-8"));
            Source source = new StreamSource(bais);
            // validate returns normally only when the document matches the schema; any SAX or IO
            // error goes to the catch and yields false.
            validator.validate(source);
            return true;
        }catch(Exception ex) {
        	log.error("xml校验失败", ex);
        	return false;
        }finally {
        	if(bais!=null) {
        		bais.close();
			}
        }
	}

	@Override
    public void saveBalbasaurXml(String xml) throws Exception {
        // 保存微流程的xml(可直接存入到缓存中，无需判断合法性)
		String processName = BulbasaurSdkManager.getProcessName(xml);
		Definition definition = transXmlToDefinition(processName, xml);
		// The MD5 is taken over the parsed definition's toString, not the raw XML. The same value
		// is stored in persistence and in the cache, so right after a save runBalbasaurXml finds
		// them equal and skips reloading.
		String definitionMd5 = MD5.hexdigest3(definition.toString());
		getPersit().saveBalbasaurXml(processName, xml, definitionMd5);
		BulbasaurSdkManager.cachedProcess(processName, definition, definitionMd5);
	}
	
	// 执行balbasaur xml 同步执行,在等待微流程返回结果时会阻塞当前线程
	@Override
    @SuppressWarnings({"rawtypes"})
    public void runBalbasaurXml(String processName, Map<String, Object> param, IpuCallBack callback)
            throws Exception {
        if (StringUtil.isEmpty(processName)) {
            IpuUtility.error("process没有定义name属性，无法运行！");
        }
        // data is a copy of param plus currentProcessName; the callback sees it at begin, success
        // and failure, and the caller's map is left unchanged.
        Map<String, Object> data = new HashMap<>();
        if (param != null) {
            data.putAll(param);
        }
        data.put("currentProcessName", processName);
        callback.beginExecute(data);

        // 获取流程定义，缓存失效时重新加载
        try {
            Definition definition = BulbasaurSdkManager.getProcessDefinition(processName);
            // Reload when nothing is cached, no MD5 is cached, or the cached MD5 no longer matches
            // the persisted one, e.g. cached "a1" but persisted "b2" after a newer save elsewhere.
            if(definition == null || BulbasaurSdkManager.getDefinitionMd5(processName)==null || !BulbasaurSdkManager.getDefinitionMd5(processName).equals(getBalbasaurEntityMd5(processName))) {
            	cachedXml(processName);
            }
            // 新建并初始化微流程机
            Machine m = machineFactory.newInstance(processName, callback);
            // 初始化变量
            definition = m.getDefinition();
            // 获取定义信息
            BizInfo bizInfo = definition.getExtNode(BizInfo.class);
            // Groups each biz info list into key -> values: a list of two elements with key "k"
            // and values "v1", "v2" becomes "k" -> ["v1","v2"]. The key is read from the first
            // element only, and empty lists are skipped.
            Map<String, String[]> bizMap = new HashMap<>();
            bizInfo.getBizInfoList().entrySet().forEach(element -> {
                List<BizInfo.BizInfoElement> list = element.getValue();
                if (list != null && list.size() > 0) {
                    String[] values = new String[list.size()];
                    for (int i = 0; i < list.size(); i++) {
                        values[i] = list.get(i).getAttribute("value");
                    }
                    bizMap.put(list.get(0).getAttribute("key"), values);
                }
            });
            // 设置定义信息
            m.addContext("bizInfo", bizMap);
            // 设置传入参数
            if (param != null && !param.isEmpty()) {
                // Uses the original param rather than data, so currentProcessName is not added to
                // the machine context.
                param.entrySet().forEach(e1 -> m.addContext(e1.getKey(), e1.getValue()));
            }
            // 流程使用频率加1
            BulbasaurSdkManager.increaseProcessFrequency(processName);
            // 2、添加到线程变量去中
            BulbasaurSdkManager.setBulbasaurMachine(m);
            // 3、执行
            m.run();
            data.put("resultInfo", "执行成功");
            callback.executeSucessed(data);
        } catch (Exception e) {
            callback.executeFailed(data, e);
            log.error("执行出错：", e);
            // The callback is told of the failure first, then the same exception is rethrown.
            throw e;
        } finally {
        	// Always cleared so that a reused thread does not keep this machine for its next task.
        	BulbasaurSdkManager.removeBulbasaurMachine();
        }
    }

    //根据processName获取balbasaur的xml
    @Override
    public String getBalbasaurXml(String processName) throws Exception {
    	return getPersit().getBalbasaurXml(processName);
	}
    
    /**
     * Returns the MD5 stored by saveBalbasaurXml; it is compared against the cached value to
     * detect a stale cache.
     */
    public String getBalbasaurEntityMd5(String processName) throws Exception {
		return getPersit().getBalbasaurEntityMd5(processName);
	}

	@Override
    public void runBalbasaurXmlAsync(String processName, Map<String, Object> param,
			IpuCallBack callBack) {
		IpuUtility.error("目前暂不支持异步调用！");
	}

    public IPersist getPersit() {
        // Resolved once and kept in the field, so changing the persist type after first use has no
        // effect. "file" maps to ipuLocalFileService, and any unlisted type falls back to
        // ipuMapService.
        if (persist == null) {
            if (IpuBalbasaurSdkConfig.getPersistType().equals("ipu-cache")) {
            	persist = SpringUtil.getBean("ipuCacheService", IPersist.class);
            } else if (IpuBalbasaurSdkConfig.getPersistType().equals("ipu-s3")) {
            	persist = SpringUtil.getBean("ipuS3Service", IPersist.class);
            } else if (IpuBalbasaurSdkConfig.getPersistType().equals("file")) {
            	persist = SpringUtil.getBean("ipuLocalFileService", IPersist.class);
            } else if (IpuBalbasaurSdkConfig.getPersistType().equals("ipu-spring-nacos")) {
            	persist = SpringUtil.getBean("ipuSpringNacosService", IPersist.class);
            } else {
            	persist = SpringUtil.getBean("ipuMapService", IPersist.class);
            }
        }
        return persist;
    }
    
    /**
     * Re-checks the same staleness condition as runBalbasaurXml. A missing or stale entry is
     * rebuilt from persistence and cached with the persisted MD5; otherwise the cached definition
     * is registered with place again.
     */
    private boolean cachedXml(String processName) throws Exception {
    	boolean cached = true;
        Definition definition = getBalbasaurDefinitionFromCache(processName);
        if(definition == null || BulbasaurSdkManager.getDefinitionMd5(processName)==null || !BulbasaurSdkManager.getDefinitionMd5(processName).equals(getBalbasaurEntityMd5(processName))) {
            definition = getBalbasaurDefinitionFromPersist(processName);
            String definitionMd5 = getBalbasaurEntityMd5(processName);
            BulbasaurSdkManager.cachedProcess(processName, definition, definitionMd5);
        }else {
        	if(definition != null) {
        		place.putIn(BulbasaurSdkManager.getProcessDefinition(processName));
            }else {
            	cached = false;
            }
        }
        return cached;
    }
    
    // 从二级缓存中获取流程定义
    private Definition getBalbasaurDefinitionFromCache(String processName) throws Exception {
        return BulbasaurSdkManager.getProcessDefinition(processName);
    }
    
    // 从持久层获取流程定义
    private Definition getBalbasaurDefinitionFromPersist(String processName) throws Exception {
        String xml = getBalbasaurXml(processName);
        // 如果获取到的xml为空，则直接抛出异常
        if (StringUtil.isEmpty(xml)) {
        	IpuUtility.error(processName + "没有在持久层找到对应的xml！请检查持久层配置！持久类型：" + IpuBalbasaurSdkConfig.getPersistType());
        }
        //xml转为Definition
        return transXmlToDefinition(processName, xml);
    }
    
    @Override
	public Definition transXmlToDefinition(String processName, String xml) throws Exception {
		if (StringUtil.isEmpty(xml)) {
    		IpuUtility.error(processName + "没有找到对应的xml！");
    	}
        // balbasaur xml 转化，不解析外部实体
        SAXReader reader = new SAXReader();
        reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
        reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document xmlDocument = reader.read(new StringReader(xml));
        // 解析为流程定义
        return parser.parser0(processName, 1, xmlDocument, true);
	}

}
