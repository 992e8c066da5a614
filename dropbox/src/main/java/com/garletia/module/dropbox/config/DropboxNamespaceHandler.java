/*
 * Maps each element name in the connector's XML namespace to the parser that builds that element's
 * bean definition. Spring calls init once for the handler, then sends every element to the parser
 * registered under its local name.
 */
package com.garletia.module.dropbox.config;

import org.springframework.beans.factory.xml.NamespaceHandlerSupport;

/**
 * Registers bean definition parsers for handling elements in the dropbox namespace.
 *
 */
public class DropboxNamespaceHandler
    extends NamespaceHandlerSupport
{

    @Override
    public void init()
    {
        // Eleven names are registered here, so a new operation needs both its parser class and a
        // line in this list before its element can be parsed.
        registerBeanDefinitionParser("config", new DropboxConnectorConfigDefinitionParser());
    registerBeanDefinitionParser("authorize", new AuthorizeDefinitionParser());
    registerBeanDefinitionParser("unauthorize", new UnauthorizeDefinitionParser());
    registerBeanDefinitionParser("upload-file", new UploadFileDefinitionParser());
    registerBeanDefinitionParser("create-folder", new CreateFolderDefinitionParser());
    registerBeanDefinitionParser("delete", new DeleteDefinitionParser());
    registerBeanDefinitionParser("download-file", new DownloadFileDefinitionParser());
    registerBeanDefinitionParser("list", new ListDefinitionParser());
    registerBeanDefinitionParser("move", new MoveDefinitionParser());
    registerBeanDefinitionParser("copy", new CopyDefinitionParser());
    registerBeanDefinitionParser("get-link", new GetLinkDefinitionParser());
    }

}
