package com.hp.systinet.platform.lifecycle.extensibility;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * This implementation of the <code>ExtensionManager</code> retrieves
 * extension instances as beans from the Spring context of the application.
 * <br>
 * When a specific extension type is obtained from the extension manager, the 
 * bean with the Id of the given entry point and of the requested extension type 
 * is retrieved from the Spring context and returned to the caller; 
 * <code>null</code> is returned when no such bean can be obtained.
 */
public class ExtensionManagerImpl implements ExtensionManager, ApplicationContextAware {

   protected Log log = LogFactory.getLog(getClass());
   private ApplicationContext applicationContext;

   /**
    * Application context injector, invoked by Spring container.
    */
   public void setApplicationContext(ApplicationContext applicationContext)
         throws BeansException {
      // This must be set before either getter is called. A null context gives a
      // NullPointerException, which is not caught there.
      this.applicationContext = applicationContext;
   }


   public QueryExtension getQueryExtension(
         ExtensionEntryPoint entryPoint) {
      
      QueryExtension result = null;
      try {
         // A bean that is missing or of the wrong type raises BeansException, and both cases give
         // null.
         result = applicationContext.getBean(entryPoint.getBeanId(),QueryExtension.class);
      } catch (BeansException e) {
         // The message is built only when debug logging is on.
         if (log.isDebugEnabled()) {
            // the missing extension is not an error
            log.debug("Unable to obtain extension Id ["+entryPoint.getBeanId()+"]"+e.getMessage());  
         }
      }
      return result;
   }

   public UITableExtension getUITableExtension(
         ExtensionEntryPoint entryPoint) {
      UITableExtension result = null;
      try {
         result = applicationContext.getBean(entryPoint.getBeanId(),UITableExtension.class);
      } catch (BeansException e) {
         if (log.isDebugEnabled()) {
            // the missing extension is not an error
            log.debug("Unable to obtain UI extension Id ["+entryPoint.getBeanId()+"]"+e.getMessage());  
         }
      }
      return result;
   }


}
