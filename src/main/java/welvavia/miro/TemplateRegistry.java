/*
 * Holds one shared map from names to templates; register stores a template under a name, replacing
 * any earlier one, and invoke renders the named template with the given arguments.
 */
package welvavia.miro;

import java.util.HashMap;
import java.util.Map;

public class TemplateRegistry {

	final public static TemplateRegistry INSTANCE;
	
	static {
		INSTANCE = new TemplateRegistry();
	}
	
	public void register(String name, ITemplate template) {
		registry.put(name, template);
	}
	
	public String invoke(String name, Object...args) {
		// An unregistered name makes get return null, so this throws NullPointerException, whereas
		// lookup just returns null.
		return registry.get(name).process(args);
	}
	
	public ITemplate lookup(String name) {
		return registry.get(name);
	}
	
	final Map<String, ITemplate> registry = new HashMap<String, ITemplate>();
}
