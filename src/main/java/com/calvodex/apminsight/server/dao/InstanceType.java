package com.calvodex.apminsight.server.dao;

/**
 * The agent (language runtime) of an instance. Each type knows the latest agent version this
 * server offers and the i18n keys of its agent update messages.
 */
public enum InstanceType {
    /**
     * The versions here are major.minor floats, the same form InstanceInfo.parseAgentVersion gives
     * for an agent's version.
     */
    JAVA("Java", 6.6f, "apminsight.agent.download.success.java"),
    DOTNET(".NET", 6.9f, "apminsight.agent.download.success.dotnet"),
    /**
     * All .NET variants share one download message key. isDotnet groups them for the update
     * question too.
     */
    DOTNET_CORE(".NET Core", 6.9f, "apminsight.agent.download.success.dotnet"),
    DOTNET_AZURE_APP_SERVICE(".NET Azure App Service", 6.9f, "apminsight.agent.download.success.dotnet"),
    NODEJS("Node.js", 3.2f, "apminsight.agent.download.success.nodejs"),
    PHP("PHP", 5.3f, "apminsight.agent.download.success.php"),
    PHP_WINDOWS("PHP Windows", 5.3f, "apminsight.agent.download.success.php"),
    PYTHON("Python", 2.1f, "apminsight.agent.download.success.python"),
    RUBY("Ruby", 1.8f, "apminsight.agent.download.success.ruby"),
    GO("Go", 1.1f, "apminsight.agent.download.success.go");

    private final String displayName;
    private final float currentAgentVersion;
    private final String downloadSuccessKey;

    InstanceType(String displayName, float currentAgentVersion, String downloadSuccessKey) {
        this.displayName = displayName;
        this.currentAgentVersion = currentAgentVersion;
        this.downloadSuccessKey = downloadSuccessKey;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The latest agent version this server offers for the type; older agents are told to update. */
    public float getCurrentAgentVersion() {
        return currentAgentVersion;
    }

    /** i18n key of the message shown once the agent update package has been downloaded. */
    public String getAgentDownloadSuccessMessage() {
        return downloadSuccessKey;
    }

    /** i18n key of the question asked before an agent update is started. */
    public String getAgentUpdateConfirmMessage() {
        // Every .NET variant gets the .NET question, and all other types share the generic one.
        return isDotnet() ? "apminsight.agent.update.confirm.dotnet" : "apminsight.agent.update.confirm";
    }

    public boolean isJava() {
        return this == JAVA;
    }

    public boolean isDotnet() {
        // A new .NET type must be added here, or it gets the generic update question.
        return this == DOTNET || this == DOTNET_CORE || this == DOTNET_AZURE_APP_SERVICE;
    }

    public boolean isPhp() {
        // A new PHP type must be added here as well to count as PHP.
        return this == PHP || this == PHP_WINDOWS;
    }

    public boolean isPython() {
        return this == PYTHON;
    }
}
