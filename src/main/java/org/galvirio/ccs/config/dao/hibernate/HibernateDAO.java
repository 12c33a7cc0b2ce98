package org.galvirio.ccs.config.dao.hibernate;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.function.Function;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.cfg.Configuration;
import org.hibernate.query.Query;

/**
 * The access to a configuration database through Hibernate: each call runs in a session and a
 * transaction of its own.
 */
public class HibernateDAO {

    private final SessionFactory sessionFactory;

    /**
     * Sets the database up from a Hibernate configuration file; when no such file exists, from the
     * class path resource of the same name; when null, from the resource {@code hibernate.cfg.xml}.
     */
    public HibernateDAO(File configFile) {
        Configuration c = new Configuration();
        if (configFile == null) {
            c.configure();
        } else if (configFile.exists()) {
            c.configure(configFile);
        } else {
            URL url = Thread.currentThread().getContextClassLoader().getResource(configFile.getName());
            if (url == null) {
                throw new IllegalArgumentException("No Hibernate configuration " + configFile);
            }
            c.configure(url);
        }
        sessionFactory = c.buildSessionFactory();
    }

    /** Runs the work in a session and a transaction, committed if it returns. */
    public <T> T inTransaction(Function<Session, T> work) {
        try (Session s = sessionFactory.openSession()) {
            Transaction t = s.beginTransaction();
            try {
                T result = work.apply(s);
                t.commit();
                return result;
            } catch (RuntimeException x) {
                t.rollback();
                throw x;
            }
        }
    }

    /** Stores a new object, or the changes of one read before. */
    public void saveOrUpdate(Object o) {
        inTransaction(s -> {
            s.saveOrUpdate(o);
            return null;
        });
    }

    /** The results of an HQL query, its parameters given in order ({@code ?1}, {@code ?2}...). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> List<T> query(String hql, Object... parameters) {
        return inTransaction(s -> {
            Query q = s.createQuery(hql);
            for (int i = 0; i < parameters.length; i++) {
                q.setParameter(i + 1, parameters[i]);
            }
            return (List<T>) q.list();
        });
    }

    public void close() {
        sessionFactory.close();
    }
}
