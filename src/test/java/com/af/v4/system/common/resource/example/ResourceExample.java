/*
 * Starts a Spring context by scanning the com.af.v4.system.common package. It prints the loaded
 * modules and the registered logic aliases. Then, for each command-line alias, it looks up the
 * resource and prints its JSON parameters and its source text.
 */
package com.af.v4.system.common.resource.example;

import com.af.v4.system.common.core.exception.ServiceException;
import com.af.v4.system.common.resource.mapper.AbstractResourceMapper;
import com.af.v4.system.common.resource.mapper.LogicMapper;
import com.af.v4.system.common.resource.mapper.ModuleMapper;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * 示例：在Spring上下文中加载模块与资源，按别名读取资源
 */
public class ResourceExample {

    public static void main(String[] args) {
        // try-with-resources closes the context and its beans when main ends.
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext("com.af.v4.system.common")) {
            LogicMapper logicMapper = context.getBean(LogicMapper.class);
            System.out.println("模块：" + context.getBean(ModuleMapper.class).getMap());
            System.out.println("已注册资源：" + logicMapper.getAllMap().keySet());
            for (String alias : args) {
                try {
                    AbstractResourceMapper.CommonResource resource = logicMapper.getResource(alias);
                    System.out.println(resource.getJsonParams());
                    System.out.println(resource.getSource());
                } catch (ServiceException e) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }
}
