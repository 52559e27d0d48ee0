/*
 * Runs a database request through a gateway inside a Spring transaction, optionally keeping a JPA
 * EntityManager in step: pending changes are flushed before the call, and in one mode the
 * persistence context is cleared afterward.
 */
package xyz.fenletia.dbexec.spring;

import jakarta.persistence.EntityManager;

import java.util.Objects;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.transaction.annotation.Transactional;

import xyz.fenletia.dbexec.CustomExecutionRequest;
import xyz.fenletia.dbexec.CustomExecutionResult;
import xyz.fenletia.dbexec.DbExecutionGateway;

/** Spring friendly execution template with optional JPA synchronization. */
public class DbExecTemplate {

  private final DbExecutionGateway gateway;
  private final ObjectProvider<EntityManager> emProvider;
  private final JpaSyncMode mode;

  public DbExecTemplate(
      DbExecutionGateway gateway, ObjectProvider<EntityManager> emProvider, JpaSyncMode mode) {
    this.gateway = Objects.requireNonNull(gateway, "gateway");
    // May be null; call then skips all JPA synchronization, as it does when no EntityManager is
    // available.
    this.emProvider = emProvider;
    this.mode = Objects.requireNonNull(mode, "mode");
  }

  @Transactional
  public CustomExecutionResult call(CustomExecutionRequest req) {
    final EntityManager em = (emProvider != null) ? emProvider.getIfAvailable() : null;
    if (em != null && (mode == JpaSyncMode.FLUSH_BEFORE || mode == JpaSyncMode.FLUSH_AND_CLEAR)) {
      // Writes pending entity changes to the database before the gateway runs.
      em.flush();
    }
    CustomExecutionResult res = gateway.execute(req);
    if (em != null && mode == JpaSyncMode.FLUSH_AND_CLEAR) {
      // Detaches every managed entity so later reads reload state; skipped if execute throws.
      em.clear();
    }
    return res;
  }
}
