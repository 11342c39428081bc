/*
 * Keeps the process-wide cache of parsed process definitions, their MD5s and usage counts, and the
 * machine running on the current thread. Eviction depends on the configured algorithm. With
 * FREQUENCY, cachedProcess removes entries in the order given by the usage statistics; otherwise
 * the map evicts its oldest insertion once it grows past the cache size. Each cache insert
 * registers the definition with the place bean, and evicted definitions are deleted from it. The
 * service sets and clears the thread-local machine around a run, and the path and state helpers
 * read it during that run.
 */
package com.ai.ipu.bulbasaur.sdk.util;

import com.ai.ipu.basic.log.ILogger;
import com.ai.ipu.basic.log.IpuLoggerFactory;
import com.ai.ipu.basic.string.StringUtil;
import com.ai.ipu.basic.util.IpuException;
import com.ai.ipu.basic.util.IpuUtility;
import com.ai.ipu.bulbasaur.sdk.config.IpuBalbasaurSdkConfig;
import com.ai.ipu.common.xml.Dom4jHelper;
import com.tmall.pokemon.bulbasaur.core.Machine;
import com.tmall.pokemon.bulbasaur.core.Place;
import com.tmall.pokemon.bulbasaur.core.model.Definition;
import com.tmall.pokemon.bulbasaur.core.model.PathLike;
import com.tmall.pokemon.bulbasaur.core.model.StateLike;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BulbasaurSdkManager {
	
	private static final ILogger logger = IpuLoggerFactory.createLogger(BulbasaurSdkManager.class);
	//微流程缓存
    private static LinkedHashMap<String, Definition> cachedMap;
	// 微流程使用频率计数器
    private final static Statistics<String> processStatistics = new Statistics<>();
	//微流程定义的缓存md5
    private static final Map<String, String> definitionMd5 = new HashMap<>();
	// 当前线程正在运行的微流程机
    private final static ThreadLocal<Machine> myBulbasaurMachine = new ThreadLocal<>();
    
    //设置二级缓存基本内容
    static {
    	//判断使用的缓存算法
    	if(IpuBalbasaurSdkConfig.getCacheAlgorithm().equals("FREQUENCY")) {
    		// Under FREQUENCY the map removes nothing by itself; cachedProcess removes entries
    		// before inserting.
    		cachedMap = new LinkedHashMap<>();
    	}else {
    		// Insertion-ordered, so re-putting an existing key does not move it. With cache size
    		// 2, putting A, B, then C leaves B and C, and A is deleted from place.
    		cachedMap = new LinkedHashMap<String, Definition>() {
				private static final long serialVersionUID = 202104071016000000L;
				@Override
    			protected boolean removeEldestEntry(Map.Entry<String, Definition> eldest) {
    				boolean needDelete = this.size() > IpuBalbasaurSdkConfig.getCacheSize();
    				logger.debug("need remove:" + needDelete);
    				if(needDelete) {
    					// 从实体中删除该微流程的定义
    					Place place = SpringUtil.getBean("place", Place.class);
    					place.delete(eldest.getValue());
    					logger.debug("remove key:" + eldest.getKey() + "\tvalue:" + eldest.getValue());
    				}
    				return needDelete;
    			}
    		};
    	}
    }
    
	// 根据流程的xml文件获取流程名称
    @SuppressWarnings({"rawtypes","unchecked"})
    public static String getProcessName(String xml) throws Exception {
        //解析xml内容
        if (StringUtil.isEmpty(xml)) {
            IpuUtility.error("xml为空，无法解析！xml=" + xml);
        }
        Dom4jHelper dh = new Dom4jHelper(xml, "utf-8");
        Map<String, ?> data = dh.getAll();
        // Reads the name entry of the process_attr map built by Dom4jHelper. If that map is
        // absent, the get on node throws NullPointerException; if only the name is absent, the
        // method returns null.
        Map<String, Object> node = (Map) data.get("process_attr");
        logger.debug("processName:"+node.get("name"));
        return (String) node.get("name");
    }
    
    public static Statistics<String> getProcessStatistics() {
		return processStatistics;
	}
    
	public static void increaseProcessFrequency(String processName) {
		if(IpuBalbasaurSdkConfig.getCacheAlgorithm().equals("FREQUENCY")) {
			getProcessStatistics().statistics(processName);
		}else {
			logger.debug("不需要计算使用频率。二级缓存算法为：" + IpuBalbasaurSdkConfig.getCacheAlgorithm());
		}
	}
	
	public static void initProcessFrequency(String processName) {
		if(IpuBalbasaurSdkConfig.getCacheAlgorithm().equals("FREQUENCY")) {
			// The containsKey check keeps an existing count, so only a process never counted
			// starts at zero and so appears in the statistics used for eviction.
			if(getProcessStatistics().getAllKeysStatistics().containsKey(processName)) {
				logger.debug("不需要初始化使用频率。" + processName + "已被使用" + getProcessStatistics().getAllKeysStatistics().get(processName));
			}else {				
				getProcessStatistics().getAllKeysStatistics().putIfAbsent(processName, 0);
			}
		}else {
			logger.debug("不需要计算使用频率。二级缓存算法为：" + IpuBalbasaurSdkConfig.getCacheAlgorithm());
		}
	}
	
	public static int getProcessFrequency(String processName) {
		return getProcessStatistics().getKeyStatistics(processName);
	}
	
	public static LinkedHashMap<String, Definition> getCachedMap() {
		return cachedMap;
	}
	
	public static synchronized void cachedProcess(String processName,Definition definition,String definitionMd5) {
		if(IpuBalbasaurSdkConfig.getCacheAlgorithm().equals("FREQUENCY")) {
			// 缓存微流程并根据使用频率删除最少使用记录
			Map<String, Integer> resultMap =
					getProcessStatistics().sortMapByValue();
			// Eviction runs only when the statistics already hold at least cache-size processes
			// and the incoming process is not yet cached, so re-saving a cached process never
			// evicts.
			if (resultMap != null && resultMap.size() >= IpuBalbasaurSdkConfig.getCacheSize()) {
	            if(!getCachedMap().containsKey(processName)) {
	            	resultMap.entrySet().forEach(entry -> {
	                    // Entries are visited in the order sortMapByValue returns, and removals
	                    // stop once the cache is below its size. For example, with size 2 and A
	                    // and B cached, adding C removes whichever of A or B comes first in that
	                    // order.
	                    if (getCachedMap().size() >= IpuBalbasaurSdkConfig.getCacheSize() && getCachedMap().containsKey(entry.getKey())) {
	                        // The removed definition is also deleted from place and its MD5 is
	                        // dropped, so the next run finds no cached entry and reloads.
	                        SpringUtil.getBean("place", Place.class).delete(getCachedMap().remove(entry.getKey()));
	                        getDefinitionMd5().remove(entry.getKey());
	                        logger.debug("delete key:"+entry.getKey());
	                    }
	            	});
	            }
	        }
		}
        getDefinitionMd5().put(processName, definitionMd5);
        getCachedMap().put(processName, definition);
        
        // Runs after the cache put; under the non-FREQUENCY map that put may already have evicted
        // the eldest entry and deleted it from place.
        Place place = SpringUtil.getBean("place", Place.class);
        // 将微流程实体存入place缓存
        place.putIn(definition);
        
        initProcessFrequency(processName);
	}
	
	public static synchronized Definition getProcessDefinition(String processName) {
		return getCachedMap().get(processName);
	}
	
    public static synchronized String getDefinitionMd5(String processName) {
        return getDefinitionMd5().get(processName);
    }
	
    /**
     * Returns the live map that cachedProcess and eviction change, without taking the class lock
     * held by the synchronized accessors.
     */
    public static Map<String, String> getDefinitionMd5(){
    	return definitionMd5;
    }
    
    public static void setBulbasaurMachine(Machine m) {
    	myBulbasaurMachine.set(m);
    }
    
    public static Machine getBulbasaurMachine() {
    	return myBulbasaurMachine.get();
    }
    
    public static void removeBulbasaurMachine() {
    	if(myBulbasaurMachine.get()!=null) {
    		myBulbasaurMachine.remove();
		}
    }
    
    /**
     * Works only on a thread currently inside runBalbasaurXml's run; elsewhere the thread-local is
     * empty and IpuException is thrown.
     */
    public static List<PathLike> getBulbasaurPath(String stateName) throws IpuException {
		if(getBulbasaurMachine() != null) {  
			Definition definition = getBulbasaurMachine().getDefinition();
			StateLike state = definition.getState(stateName);
			if(state != null) {
				return state.getPath();
			}else {
				throw new IpuException("没有找到正在运行的节点" + stateName + "！请检查节点名称！");
			}
		}else {
			throw new IpuException("没有正在运行的流程引擎！");
		}
	}
	
	public static List<PathLike> getCurrentPath() throws IpuException {
		if(getBulbasaurMachine() != null) {  
			Definition definition = getBulbasaurMachine().getDefinition();
			// The state name comes from the running machine, so this returns the outgoing paths of
			// the state currently being executed.
			StateLike state = definition.getState(getCurrentStateName());
			if(state != null) {
				return state.getPath();
			}else {
				throw new IpuException("没有找到正在运行的节点！请检查当前节点名称！");
			}
		}else {
			throw new IpuException("没有正在运行的流程引擎！");
		}
	}
	
	/**
	 * There is no null check: called with no running machine on this thread, it throws
	 * NullPointerException.
	 */
	public static String getCurrentStateName() {
		return getBulbasaurMachine().getCurrentStateName();
	}
	
	public static String getLastStateName() {
		return getBulbasaurMachine().getLastStateName();
	}

}
