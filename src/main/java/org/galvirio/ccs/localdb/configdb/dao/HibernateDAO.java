package org.galvirio.ccs.localdb.configdb.dao;

/**
 * {@link org.galvirio.ccs.config.dao.hibernate.HibernateDAO} over the local database: the one
 * that the class path resource {@code hibernate.cfg.xml} sets up.
 */
public class HibernateDAO extends org.galvirio.ccs.config.dao.hibernate.HibernateDAO {

    public HibernateDAO() {
        super(null);
    }
}
