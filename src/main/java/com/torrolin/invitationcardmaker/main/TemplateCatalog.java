/*
 * Shared static arrays that start empty, so code walking them finds no items until something
 * assigns new arrays.
 */
package com.torrolin.invitationcardmaker.main;

/**
 * The paid template categories unlocked together after a purchase. None is bundled.
 */
public class TemplateCatalog {
    public static TemplateItem[] primaryTemplates = {};
    public static TemplateItem[] secondaryTemplates = {};
    public static TemplateItem[] extraTemplates = {};
}
