package com.solsarel.demo.beans;

import com.solsarel.demo.entities.DemoEntity;

import java.util.List;

import javax.ejb.Local;

/**
 * Local interface only; the implementation also excludes these methods from its web service.
 */
@Local
public interface DemoManager
{
  /**
   * create new demo entity
   * 
   * @return new demo entity
   */
  public DemoEntity createDemoEntity();

  /**
   * get demo entity by id
   * 
   * @param idEntityGot
   * @return demo entity
   */
  public DemoEntity getDemoEntityById(Long idEntityGot);

  /**
   * get list of demo entities
   * 
   * @return demo entities
   */
  public List<DemoEntity> getDemoEntities();
}
