package unnamed

interface PlanInstanceHandler
