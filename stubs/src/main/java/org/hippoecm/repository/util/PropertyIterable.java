// Stand-in for the host CMS's repository API: only the members the plug-ins call.
package org.hippoecm.repository.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.jcr.Property;
import javax.jcr.PropertyIterator;

/**
 * The properties of an iterator, taken at once, so they may be changed or removed while iterating.
 */
public class PropertyIterable implements Iterable<Property> {

    private final List<Property> properties = new ArrayList<>();

    public PropertyIterable(final PropertyIterator iterator) {
        iterator.forEachRemaining(property -> properties.add((Property) property));
    }

    @Override
    public Iterator<Property> iterator() {
        return properties.iterator();
    }
}
