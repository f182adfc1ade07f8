/*
 * Reads a fund plan system and its dimensions by id.
 */
package kd.tmc.fpm.business.mvc.repository;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;

/**
 * 体系与维度的读取
 */
public interface IDimensionRepository {

    FundPlanSystem loadSystem(Long systemId);
}
