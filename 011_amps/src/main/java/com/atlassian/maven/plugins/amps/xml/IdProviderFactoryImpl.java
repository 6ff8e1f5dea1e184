/*
 * Injectable factory that returns a new IdProviderImpl on every call.
 */
package com.atlassian.maven.plugins.amps.xml;

import javax.inject.Named;

@Named
class IdProviderFactoryImpl implements IdProviderFactory {

    @Override
    public IdProvider create() {
        return new IdProviderImpl();
    }
}
