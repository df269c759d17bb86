// Stand-in for the Bukkit API: the providers that plug-ins such as Vault offer to others.
package org.bukkit.plugin;

public interface ServicesManager {

    <T> RegisteredServiceProvider<T> getRegistration(Class<T> service);
}
