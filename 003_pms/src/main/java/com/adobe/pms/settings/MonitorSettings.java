package com.adobe.pms.settings;

import java.util.List;

/**
 * The Class {@link MonitorSettings} 
 * holds the different settings to be used
 *  on monitoring
 * 
 */
public class MonitorSettings {
    
    
    /**
     * The three monitoring switches are volatile, so a value set on one thread is seen by readers
     * on other threads without locking. The other fields here are not volatile.
     */
    private volatile boolean monitoringEnabled;
    
    private volatile boolean cfMemoryMonitoringEnabled;
    
    private volatile boolean cfadminMonitoringEnabled;
    
    /** Interval for fetching the non-request tasks */
    private long nonRequestTaskInterval = 1;
    
    /** Timestamp specified after which , monitoring should happen */
    private long timeStamp;
    /** Pages for which monitoring is to be enabled */
    private List<String> includeList;
    /** Pages for which monitoring is to be excluded */
    private List<String> excludeList;
    
    /**
     * Stored and returned as the same list reference, with no copy made.
     */
    private List<AliasDetail> aliasList;

    /**
     * The two groups are created on first access by their getters. Setting null makes the next get
     * install a fresh default, with all flags false and an interval of 0.
     */
    private AdvancedMonitoring advancedMonitoring;
    private BasicMonitoring basicMonitoring;
    private boolean enableAutoTune;
    private double autoTuneThreshold;
    private double poolIncreaseRatio;
    /**
     * A boxed Long, so it stays null until set, unlike the primitive fields.
     */
    private Long timezoneOffset;
    
    /** Response time threshold */
    private long responseTimeThreshold = 0;
    

	/**
	 * @return the responseTimeThreshold
	 */
	public long getResponseTimeThreshold() {
		// Defaults to 0 until set.
		return responseTimeThreshold;
	}

	/**
	 * @param responseTimeThreshold the responseTimeThreshold to set
	 */
	public void setResponseTimeThreshold(long responseTimeThreshold) {
		this.responseTimeThreshold = responseTimeThreshold;
	}
    
    /**
     * Defaults to 1 until set.
     */
    public long getNonRequestTaskInterval() {
        return nonRequestTaskInterval;
    }

    public void setNonRequestTaskInterval(long interval) {
        this.nonRequestTaskInterval = interval;
    }
    
    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public List<String> getIncludeList() {
        return includeList;
    }

    public void setIncludeList(List<String> includeList) {
        // The lock is taken on the passed list, not on this object. getIncludeList takes no lock.
        // A null argument throws NullPointerException and leaves the field unchanged.
        synchronized (includeList) {
            this.includeList = includeList;
        }
    }

    public List<String> getExcludeList() {
        return excludeList;
    }

    public void setExcludeList(List<String> excludeList) {
        // Same rules as setIncludeList. The lock is the passed list, and a null argument throws
        // before assignment.
        synchronized (excludeList) {
            this.excludeList = excludeList;
        }
    }

    public boolean isCfMemoryMonitoringEnabled() {
        return cfMemoryMonitoringEnabled;
    }
    
    public void setCfMemoryMonitoringEnabled(boolean cfMemoryMonitoringEnabled) {
        this.cfMemoryMonitoringEnabled = cfMemoryMonitoringEnabled;
    }
    
    public boolean isMonitoringEnabled() {
        return monitoringEnabled;
    }
    
    public void setMonitoringEnabled(boolean enabled) {
        this.monitoringEnabled = enabled;
    }
    
    public boolean isCfadminMonitoringEnabled() {
        return cfadminMonitoringEnabled;
    }

    public void setCfadminMonitoringEnabled(boolean cfadminMonitoringEnabled) {
        this.cfadminMonitoringEnabled = cfadminMonitoringEnabled;
    }

    /**
	 * @return the aliasList
	 */
	public List<AliasDetail> getAliasList() {
		return aliasList;
	}

	/**
	 * @param aliasList the aliasList to set
	 */
	public void setAliasList(List<AliasDetail> aliasList) {
		this.aliasList = aliasList;
	}
	
	/**
	 * @return the advancedMonitoring
	 */
	public AdvancedMonitoring getAdvancedMonitoring() {
		// Once created, the same instance is kept and returned on later calls, so changes made
		// through it persist.
		if(advancedMonitoring==null)
			advancedMonitoring=new AdvancedMonitoring();
		return advancedMonitoring;
	}
	/**
	 * @return the basicMonitoring
	 */
	public BasicMonitoring getBasicMonitoring() {
		// Same lazy creation as getAdvancedMonitoring.
		if(basicMonitoring==null)
			basicMonitoring=new BasicMonitoring();
		return basicMonitoring;
	}
	
	/**
	 * The fields are package-private with no initializers, so every flag starts false and
	 * metricsCollectionInterval starts at 0.
	 */
	public static class AdvancedMonitoring {
		boolean enabled;
		boolean tagMetrics;
		boolean udfMetrics;
		boolean cachingMetrics;
		boolean externalServicesMetrics;
		boolean asynchMetrics;
		boolean jitMetrics;
		boolean aliasMetrics;
		long metricsCollectionInterval;
		boolean classloadingMetrics;
		boolean sessionMetrics;
		boolean threadpoolMetrics;
		/**
		 * @return the enabled
		 */
		public boolean isEnabled() {
			return enabled;
		}
		/**
		 * @param enabled the enabled to set
		 */
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		/**
		 * @return the jitMetrics
		 */
		public boolean isJitMetrics() {
			return jitMetrics;
		}
		/**
		 * @param jitMetrics the jitMetrics to set
		 */
		public void setJitMetrics(boolean jitMetrics) {
			this.jitMetrics = jitMetrics;
		}
		/**
		 * @return the metricsCollectionInterval
		 */
		public long getMetricsCollectionInterval() {
			return metricsCollectionInterval;
		}
		/**
		 * @param metricsCollectionInterval the metricsCollectionInterval to set
		 */
		public void setMetricsCollectionInterval(long metricsCollectionInterval) {
			this.metricsCollectionInterval = metricsCollectionInterval;
		}
		
		/**
		 * @return the tagMetrics
		 */
		public boolean isTagMetrics() {
			return tagMetrics;
		}
		/**
		 * @param tagMetrics the tagMetrics to set
		 */
		public void setTagMetrics(boolean tagMetrics) {
			this.tagMetrics = tagMetrics;
		}
		/**
		 * @return the udfMetrics
		 */
		public boolean isUdfMetrics() {
			return udfMetrics;
		}
		/**
		 * @param udfMetrics the udfMetrics to set
		 */
		public void setUdfMetrics(boolean udfMetrics) {
			this.udfMetrics = udfMetrics;
		}
		/**
		 * @return the cachingMetrics
		 */
		public boolean isCachingMetrics() {
			return cachingMetrics;
		}
		/**
		 * @param cachingMetrics the cachingMetrics to set
		 */
		public void setCachingMetrics(boolean cachingMetrics) {
			this.cachingMetrics = cachingMetrics;
		}
		/**
		 * @return the externalServicesMetrics
		 */
		public boolean isExternalServicesMetrics() {
			return externalServicesMetrics;
		}
		/**
		 * @param externalServicesMetrics the externalServicesMetrics to set
		 */
		public void setExternalServicesMetrics(boolean externalServicesMetrics) {
			this.externalServicesMetrics = externalServicesMetrics;
		}
		/**
		 * @return the asynchMetrics
		 */
		public boolean isAsynchMetrics() {
			return asynchMetrics;
		}
		/**
		 * @param asynchMetrics the asynchMetrics to set
		 */
		public void setAsynchMetrics(boolean asynchMetrics) {
			this.asynchMetrics = asynchMetrics;
		}
		/**
		 * @return the aliasMetrics
		 */
		public boolean isAliasMetrics() {
			return aliasMetrics;
		}
		/**
		 * @param aliasMetrics the aliasMetrics to set
		 */
		public void setAliasMetrics(boolean aliasMetrics) {
			this.aliasMetrics = aliasMetrics;
		}
		/**
		 * @return the classloadingMetrics
		 */
		public boolean isClassLoadingMetrics() {
			// The bean property name comes from the accessors, "classLoadingMetrics", not from the
			// field spelling.
			return classloadingMetrics;
		}
		/**
		 * @param classLoadingMetrics the classloadingMetrics to set
		 */
		public void setClassLoadingMetrics(boolean classLoadingMetrics) {
			this.classloadingMetrics = classLoadingMetrics;
		}
		/**
		 * @return the sessionMetrics
		 */
		public boolean isSessionMetrics() {
			return sessionMetrics;
		}
		/**
		 * @param sessionMetrics the sessionMetrics to set
		 */
		public void setSessionMetrics(boolean sessionMetrics) {
			this.sessionMetrics = sessionMetrics;
		}
		/**
		 * @return the threadpoolMetrics
		 */
		public boolean isThreadPoolsMetrics() {
			// The bean property name here is "threadPoolsMetrics", which differs from the field
			// threadpoolMetrics.
			return threadpoolMetrics;
		}
		/**
		 * @param threadPoolsMetrics the threadpoolMetrics to set
		 */
		public void setThreadPoolsMetrics(boolean threadPoolsMetrics) {
			this.threadpoolMetrics = threadPoolsMetrics;
		}
	}
	
	/**
	 * All four flags start false until set.
	 */
	public static class BasicMonitoring {
		boolean memoryPoolMetrics;
		boolean cfMetrics;
		boolean gcMetrics;
		boolean dbMonitoring;
		/**
		 * @return the memoryPoolMetrics
		 */
		public boolean isMemoryPoolMetrics() {
			return memoryPoolMetrics;
		}
		/**
		 * @param memoryPoolMetrics the memoryPoolMetrics to set
		 */
		public void setMemoryPoolMetrics(boolean memoryPoolMetrics) {
			this.memoryPoolMetrics = memoryPoolMetrics;
		}
		/**
		 * @return the cfmetrics
		 */
		public boolean isCfmetrics() {
			// The accessors make the bean property "cfmetrics", which differs in case from the
			// field.
			return cfMetrics;
		}
		/**
		 * @param cfmetrics the cfmetrics to set
		 */
		public void setCfmetrics(boolean cfmetrics) {
			this.cfMetrics = cfmetrics;
		}
		/**
		 * @return the gcmetrics
		 */
		public boolean isGcmetrics() {
			return gcMetrics;
		}
		/**
		 * @param gcmetrics the gcmetrics to set
		 */
		public void setGcmetrics(boolean gcmetrics) {
			this.gcMetrics = gcmetrics;
		}
		/**
		 * @return the dbmonitoring
		 */
		public boolean isDbmonitoring() {
			return dbMonitoring;
		}
		/**
		 * @param dbmonitoring the dbmonitoring to set
		 */
		public void setDbmonitoring(boolean dbmonitoring) {
			this.dbMonitoring = dbmonitoring;
		}
	}
	/**
	 * @return the enableAutoTune
	 */
	public boolean isEnableAutoTune() {
		return enableAutoTune;
	}

	/**
	 * @param enableAutoTune the enableAutoTune to set
	 */
	public void setEnableAutoTune(boolean enableAutoTune) {
		this.enableAutoTune = enableAutoTune;
	}

	/**
	 * @return the autoTuneThreshold
	 */
	public double getAutoTuneThreshold() {
		return autoTuneThreshold;
	}

	/**
	 * @param autoTuneThreshold the autoTuneThreshold to set
	 */
	public void setAutoTuneThreshold(double autoTuneThreshold) {
		this.autoTuneThreshold = autoTuneThreshold;
	}

	/**
	 * @return the poolIncreaseRatio
	 */
	public double getPoolIncreaseRatio() {
		return poolIncreaseRatio;
	}

	/**
	 * @param poolIncreaseRatio the poolIncreaseRatio to set
	 */
	public void setPoolIncreaseRatio(double poolIncreaseRatio) {
		this.poolIncreaseRatio = poolIncreaseRatio;
	}

	/**
	 * @param advancedMonitoring the advancedMonitoring to set
	 */
	public void setAdvancedMonitoring(AdvancedMonitoring advancedMonitoring) {
		this.advancedMonitoring = advancedMonitoring;
	}

	/**
	 * @param basicMonitoring the basicMonitoring to set
	 */
	public void setBasicMonitoring(BasicMonitoring basicMonitoring) {
		this.basicMonitoring = basicMonitoring;
	}

	/**
	 * Returns null when no offset has been set.
	 */
	public Long getTimezoneOffset() {
		return timezoneOffset;
	}

	public void setTimezoneOffset(Long timezoneOffset) {
		this.timezoneOffset = timezoneOffset;
	}

	
}
