/*
 * Registers the promotion, campaign, coupon, discount, offer banner, rating, review,
 * recommendation, referral and pricing features with Koin as singletons. Every feature but the
 * price calculator follows one pattern: a handler registered by its concrete class, a network
 * bound to its interface as well, and a repository passed through clearOnTenantSwitch with a block
 * that calls clear(). Only some repositories also get an interface binding, so callers of the rest
 * must ask for the concrete class.
 */
package com.seldaro.commerce.di

import com.seldaro.commerce.feature.campaign.handler.CampaignHandler
import com.seldaro.commerce.feature.campaign.network.CampaignNetwork
import com.seldaro.commerce.feature.campaign.network.ICampaignNetwork
import com.seldaro.commerce.feature.campaign.repository.CampaignRepository
import com.seldaro.commerce.feature.campaign.repository.ICampaignRepository
import com.seldaro.commerce.feature.inventory.handler.CouponHandler
import com.seldaro.commerce.feature.inventory.handler.DiscountHandler
import com.seldaro.commerce.feature.inventory.network.coupon.CouponNetwork
import com.seldaro.commerce.feature.inventory.network.coupon.ICouponNetwork
import com.seldaro.commerce.feature.inventory.network.discount.DiscountNetwork
import com.seldaro.commerce.feature.inventory.network.discount.IDiscountNetwork
import com.seldaro.commerce.feature.inventory.repository.CouponRepository
import com.seldaro.commerce.feature.inventory.repository.DiscountRepository
import com.seldaro.commerce.feature.inventory.repository.ICouponRepository
import com.seldaro.commerce.feature.inventory.repository.IDiscountRepository
import com.seldaro.commerce.feature.offerBanner.handler.OfferBannerHandler
import com.seldaro.commerce.feature.offerBanner.network.IOfferBannerNetwork
import com.seldaro.commerce.feature.offerBanner.network.OfferBannerNetwork
import com.seldaro.commerce.feature.offerBanner.repository.OfferBannerRepository
import com.seldaro.commerce.feature.pricing.calculator.handler.PriceCalculatorHandler
import com.seldaro.commerce.feature.pricing.calculator.network.IPriceCalculatorNetwork
import com.seldaro.commerce.feature.pricing.calculator.network.PriceCalculatorNetwork
import com.seldaro.commerce.feature.pricing.customergroup.handler.CustomerGroupHandler
import com.seldaro.commerce.feature.pricing.customergroup.network.CustomerGroupNetwork
import com.seldaro.commerce.feature.pricing.customergroup.network.ICustomerGroupNetwork
import com.seldaro.commerce.feature.pricing.customergroup.repository.CustomerGroupRepository
import com.seldaro.commerce.feature.pricing.schedule.handler.PriceScheduleHandler
import com.seldaro.commerce.feature.pricing.schedule.network.IPriceScheduleNetwork
import com.seldaro.commerce.feature.pricing.schedule.network.PriceScheduleNetwork
import com.seldaro.commerce.feature.pricing.schedule.repository.PriceScheduleRepository
import com.seldaro.commerce.feature.pricing.tier.handler.PriceTierHandler
import com.seldaro.commerce.feature.pricing.tier.network.IPriceTierNetwork
import com.seldaro.commerce.feature.pricing.tier.network.PriceTierNetwork
import com.seldaro.commerce.feature.pricing.tier.repository.PriceTierRepository
import com.seldaro.commerce.feature.promotion.handler.PromotionHandler
import com.seldaro.commerce.feature.promotion.network.IPromotionNetwork
import com.seldaro.commerce.feature.promotion.network.PromotionNetwork
import com.seldaro.commerce.feature.promotion.repository.PromotionRepository
import com.seldaro.commerce.feature.rating.handler.RatingHandler
import com.seldaro.commerce.feature.rating.network.IRatingNetwork
import com.seldaro.commerce.feature.rating.network.RatingNetwork
import com.seldaro.commerce.feature.rating.repository.RatingRepository
import com.seldaro.commerce.feature.recommendation.handler.RecommendationHandler
import com.seldaro.commerce.feature.recommendation.network.IRecommendationNetwork
import com.seldaro.commerce.feature.recommendation.network.RecommendationNetwork
import com.seldaro.commerce.feature.recommendation.repository.RecommendationRepository
import com.seldaro.commerce.feature.referral.handler.ReferralHandler
import com.seldaro.commerce.feature.referral.network.IReferralNetwork
import com.seldaro.commerce.feature.referral.network.ReferralNetwork
import com.seldaro.commerce.feature.referral.repository.IReferralRepository
import com.seldaro.commerce.feature.referral.repository.ReferralRepository
import com.seldaro.commerce.feature.review.handler.ProductReviewHandler
import com.seldaro.commerce.feature.review.network.IProductReviewNetwork
import com.seldaro.commerce.feature.review.network.ProductReviewNetwork
import com.seldaro.commerce.feature.review.repository.ProductReviewRepository
import org.koin.dsl.bind
import org.koin.dsl.module

/**
 * Koin's single keeps one instance per Koin application and builds it on first request, so every
 * object here is shared by all code that resolves it. All constructors here take no arguments, so
 * no definition asks Koin for another dependency through get().
 */
val promotionModule = module {
    // Handlers are registered without bind, so get<CouponHandler>() finds this instance but a
    // lookup by any interface or supertype does not.
    single { CouponHandler() }
    // The stored object is whatever clearOnTenantSwitch returns. The infix bind adds
    // ICouponRepository as a second key for that same single, so resolving either CouponRepository
    // or ICouponRepository yields one shared object.
    single { CouponRepository().clearOnTenantSwitch { clear() } } bind ICouponRepository::class
    // The .bind<ICouponNetwork>() form has the same effect as the infix bind used on repositories:
    // one instance, reachable as both CouponNetwork and ICouponNetwork.
    single { CouponNetwork() }.bind<ICouponNetwork>()
    single { DiscountHandler() }
    single { DiscountRepository().clearOnTenantSwitch { clear() } } bind IDiscountRepository::class
    single { DiscountNetwork() }.bind<IDiscountNetwork>()
    single { OfferBannerHandler() }
    // Unlike the coupon, discount, campaign and referral repositories, this one has no interface
    // binding, so consumers must resolve OfferBannerRepository itself. The same holds for the
    // promotion, rating, review, recommendation, price schedule, price tier and customer group
    // repositories.
    single { OfferBannerRepository().clearOnTenantSwitch { clear() } }
    single { OfferBannerNetwork() }.bind<IOfferBannerNetwork>()
    single { PromotionHandler() }
    single { PromotionRepository().clearOnTenantSwitch { clear() } }
    single { PromotionNetwork() }.bind<IPromotionNetwork>()
    single { CampaignHandler() }
    single { CampaignRepository().clearOnTenantSwitch { clear() } } bind ICampaignRepository::class
    single { CampaignNetwork() }.bind<ICampaignNetwork>()
    single { RatingHandler() }
    // From here the network sometimes precedes the repository. The order of definitions inside a
    // module does not matter, because singles are built when first requested, not in declaration
    // order.
    single { RatingNetwork() }.bind<IRatingNetwork>()
    single { RatingRepository().clearOnTenantSwitch { clear() } }
    single { ProductReviewHandler() }
    single { ProductReviewNetwork() }.bind<IProductReviewNetwork>()
    single { ProductReviewRepository().clearOnTenantSwitch { clear() } }
    single { RecommendationHandler() }
    single { RecommendationNetwork() }.bind<IRecommendationNetwork>()
    single { RecommendationRepository().clearOnTenantSwitch { clear() } }
    single { ReferralHandler() }
    single { ReferralRepository().clearOnTenantSwitch { clear() } } bind IReferralRepository::class
    single { ReferralNetwork() }.bind<IReferralNetwork>()
    single { PriceScheduleHandler() }
    single { PriceScheduleNetwork() }.bind<IPriceScheduleNetwork>()
    single { PriceScheduleRepository().clearOnTenantSwitch { clear() } }
    single { PriceTierHandler() }
    single { PriceTierNetwork() }.bind<IPriceTierNetwork>()
    single { PriceTierRepository().clearOnTenantSwitch { clear() } }
    single { CustomerGroupHandler() }
    single { CustomerGroupNetwork() }.bind<ICustomerGroupNetwork>()
    single { CustomerGroupRepository().clearOnTenantSwitch { clear() } }
    // The price calculator registers only a handler and a network. No repository is defined for
    // it, so nothing in this feature goes through clearOnTenantSwitch.
    single { PriceCalculatorHandler() }
    single { PriceCalculatorNetwork() }.bind<IPriceCalculatorNetwork>()
}
