/*
 * Fixes the build flavour and target OS as compile-time constants and supplies per-flavour server
 * settings. BuildType bundles, for each of DEBUG, BETA and RELEASE, whether logging is on and the
 * app domain, alternative domain, port, image domain, server name, home page and project number;
 * code reads them through buildType. BuildOS gives each platform a numeric index.
 */
package com.veldevo.welvorix.core.builder;

public class ApplicationBuildManager {
	/**
	 * RELEASE is the selected flavour, so buildType.getDomain() and the other getters return the
	 * RELEASE row.
	 */
	public static final ApplicationBuildManager.BuildType buildType = ApplicationBuildManager.BuildType.RELEASE;

	public static final ApplicationBuildManager.BuildOS buildOs = ApplicationBuildManager.BuildOS.ANDROID;

	public enum BuildType {
		/**
		 * Arguments follow the constructor's order: logEnable first, then domain, domainIp, port,
		 * imgDomain, server, homePage and project number; DEBUG and BETA turn logging on, RELEASE
		 * turns it off.
		 */
		DEBUG(true, "https://app.devhost.example", "https://app.devhost.example", "",
				"https://res.devhost.example", "WelvoRix", "http://lp.devhost.example", " "), 
		BETA(true, "https://beta-app.service.example", "https://beta-glassfish.service.example", "",
				"https://res.service.example", "WelvoRix", "https://beta-lp.service.example", " "), 
		RELEASE(false, "https://app.service.example", "https://glassfish.service.example", "",
				"https://res.service.example", "WelvoRix", "https://service.example", " ");

		public final String domain;
		public final String domainIp;
		public final boolean logEnable;
		public final String port;
		public final String imgDomain;
		public final String server;
		public final String homePage;
		public final String googleApiProjectNumber;

		private BuildType(final boolean logEnable,
				final String domain,
				final String domainIp,
				final String port,
				final String imgDomain,
				final String server,
				final String homePage,
				final String googleApiProjectNumber) {
			this.logEnable = logEnable;
			this.domain = domain;
			this.domainIp = domainIp;
			this.port = port;
			this.imgDomain = imgDomain;
			this.server = server;
			this.homePage = homePage;
			this.googleApiProjectNumber = googleApiProjectNumber;
		}

		public String getDomain() {
			return this.domain;
		}

		public String getDomainIp()
		{
			return this.domainIp;
		}

		public String getGoogleApiProjectNumber() {
			return this.googleApiProjectNumber;
		}

		public String getHomePage() {
			return homePage;
		}

		public String getImgDomain() {
			return this.imgDomain;
		}

		public String getPort() {
			return this.port;
		}

		public String getServer() {
			return this.server;
		}

		public boolean isLogEnable() {
			return this.logEnable;
		}
	}

	public enum BuildOS {
		/**
		 * ANDROID has index 0 and IOS index 1, available through getIndex.
		 */
		ANDROID(0),
		IOS(1);

		public final int index;

		private BuildOS(final int index) {
			this.index = index; 
		}

		public int getIndex() {
			return index;
		}
	}

}
