// Stand-in for TIBCO EMS JNDI com.tibco.tibjms.naming.TibjmsInitialContextFactory: a naming context over an
// Apache ActiveMQ broker. PROVIDER_URL "tibjmsnaming://host:port[,tibjmsnaming://host2:port]" gives a
// TibjmsConnectionFactory for tcp://host:port (failover:(...) for several URLs; it honours -Dtibjms.host=HOST,
// which replaces every host, e.g. with 127.0.0.1, so programs naming a remote server run here).
// A name ending in "ConnectionFactory" (ConnectionFactory, TopicConnectionFactory, FTTopicConnectionFactory,
// ...) resolves to that factory; any other name resolves to the topic of that name.
// The credentials and the ssl security_protocol of the environment are not checked: the broker has no users.
package com.tibco.tibjms.naming;

import com.tibco.tibjms.TibjmsConnectionFactory;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

import org.apache.activemq.command.ActiveMQTopic;
import org.apache.activemq.jndi.ReadOnlyContext;

public class TibjmsInitialContextFactory implements InitialContextFactory {

	public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
		Object url = environment.get(Context.PROVIDER_URL);
		return new EmsContext(environment, new TibjmsConnectionFactory(url == null ? "tcp://127.0.0.1:7222" : url.toString()));
	}

	private static class EmsContext extends ReadOnlyContext {
		private static final long serialVersionUID = 1L;
		private final TibjmsConnectionFactory factory;

		EmsContext(Hashtable<?, ?> environment, TibjmsConnectionFactory factory) {
			super(environment);
			this.factory = factory;
		}

		@Override
		public Object lookup(String name) throws NamingException {
			if (name == null || name.isEmpty()) {
				throw new NameNotFoundException("Empty name");
			}
			return name.endsWith("ConnectionFactory") ? factory : new ActiveMQTopic(name);
		}

		@Override
		public Object lookup(Name name) throws NamingException {
			return lookup(name.toString());
		}
	}
}
